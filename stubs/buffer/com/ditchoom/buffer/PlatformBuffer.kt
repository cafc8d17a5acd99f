/*
 * Stand-in for the com.ditchoom.buffer library, which no registry here serves: a fixed-size byte
 * buffer over java.nio.ByteBuffer, big-endian like a fresh ByteBuffer, with only the members this
 * library calls. Reads and writes at an index leave the position alone; readByteArray and write
 * start at the position and move it.
 */
package com.ditchoom.buffer

import java.nio.ByteBuffer

class PlatformBuffer(private val byteBuffer: ByteBuffer) {
    val capacity: Int
        get() = byteBuffer.capacity()

    operator fun get(index: Int): Byte = byteBuffer.get(index)
    fun getShort(index: Int): Short = byteBuffer.getShort(index)
    fun getInt(index: Int): Int = byteBuffer.getInt(index)
    fun getLong(index: Int): Long = byteBuffer.getLong(index)
    fun getFloat(index: Int): Float = byteBuffer.getFloat(index)
    fun getDouble(index: Int): Double = byteBuffer.getDouble(index)

    operator fun set(index: Int, value: Byte) { byteBuffer.put(index, value) }
    operator fun set(index: Int, value: Short) { byteBuffer.putShort(index, value) }
    operator fun set(index: Int, value: Int) { byteBuffer.putInt(index, value) }
    operator fun set(index: Int, value: Long) { byteBuffer.putLong(index, value) }
    operator fun set(index: Int, value: Float) { byteBuffer.putFloat(index, value) }
    operator fun set(index: Int, value: Double) { byteBuffer.putDouble(index, value) }

    fun position(): Int = byteBuffer.position()
    fun position(newPosition: Int) { byteBuffer.position(newPosition) }
    fun limit(): Int = byteBuffer.limit()
    fun setLimit(newLimit: Int) { byteBuffer.limit(newLimit) }
    fun remaining(): Int = byteBuffer.remaining()

    /** Position back to 0 and limit to the capacity. */
    fun resetForWrite() { byteBuffer.clear() }

    fun readByteArray(size: Int): ByteArray = ByteArray(size).also { byteBuffer.get(it) }

    fun writeBytes(bytes: ByteArray) { byteBuffer.put(bytes) }

    /** Copies [buffer]'s bytes from its position to its limit; [buffer]'s own position stays. */
    fun write(buffer: PlatformBuffer) { byteBuffer.put(buffer.byteBuffer.duplicate()) }
}
