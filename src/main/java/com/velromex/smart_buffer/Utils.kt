/*
 * Validates offset and length arguments for SmartBuffer and adds PlatformBuffer helpers for 64-bit
 * values and byte arrays. The check functions throw IllegalArgumentException naming either offset
 * or length, while the buffer helpers delegate to the buffer's own getLong, set and get calls,
 * swapping the bytes for the LE forms.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

/**
 * Both Int extremes are rejected, so only values strictly between them count; 2147483647 returns
 * false.
 */
fun isFiniteInteger(value: Int): Boolean {
    return value > Int.MIN_VALUE && value < Int.MAX_VALUE
}

/**
 * Non-Int input always fails; an Int fails when negative or an Int extreme, so -1 or Int.MAX_VALUE
 * throw while 0 passes.
 */
fun checkOffsetOrLengthValue(value: Any, offset: Boolean) {
    if (value is Int) {
        if (!isFiniteInteger(value) || value < 0) {
            val target = if (offset) "offset" else "length"
            throw IllegalArgumentException("An invalid $target value was provided.")
        }
    } else {
        val target = if (offset) "offset" else "length"
        throw IllegalArgumentException("An invalid $target value was provided. A numeric value is required.")
    }
}

fun checkLengthValue(length: Any) = checkOffsetOrLengthValue(length, false)

fun checkOffsetValue(offset: Any) = checkOffsetOrLengthValue(offset, true)

fun checkTargetOffset(offset: Int, buff: SmartBuffer) {
    // An offset equal to buff.length is accepted, pointing just past the last byte.
    if (offset < 0 || offset > buff.length) {
        throw IllegalArgumentException("Target offset is beyond the bounds of the internal SmartBuffer data.")
    }
}

fun isInteger(value: Int): Boolean {
    return value > Int.MIN_VALUE && value < Int.MAX_VALUE
}

// The buffers are big-endian, so the LE forms swap the bytes of the 64-bit value
fun PlatformBuffer.readBigInt64BE(offset: Int): Long {
    return getLong(offset)
}

fun PlatformBuffer.readBigInt64LE(offset: Int): Long {
    return java.lang.Long.reverseBytes(getLong(offset))
}

fun PlatformBuffer.writeBigInt64BE(value: Long, offset: Int): PlatformBuffer {
    set(offset, value)
    return this
}

fun PlatformBuffer.writeBigInt64LE(value: Long, offset: Int): PlatformBuffer {
    set(offset, java.lang.Long.reverseBytes(value))
    return this
}

// Copies the bytes before the position, leaving the buffer as it was.
fun PlatformBuffer.toByteArray(): ByteArray {
    val byteArray = ByteArray(capacity - remaining())
    byteArray.indices.forEach { byteArray[it] = get(it) }
    return byteArray
}

fun PlatformBuffer.readAvailableByteArray(): ByteArray {
    // Takes every byte from the current position up to the limit.
    return readByteArray(remaining())
}
