/*
 * Reads incoming frames from a SmartBuffer. decode reads the 8-byte header (sender id, action,
 * payload length), then the decoders in messages/config read the payload with the helpers below,
 * the mirrors of Outbound's writers.
 */
package com.velromex.messages

import com.ditchoom.buffer.PlatformBuffer
import com.velromex.smart_buffer.SmartBuffer
import kotlinx.datetime.LocalDateTime

open class Inbound(controllerId: Int = 0, senderId: Int = 0) : SLMessage(controllerId, senderId) {

    fun readFromBuffer(buffer: PlatformBuffer) {
        this.smartBuffer = SmartBuffer.fromBuffer(buffer)
        this.decode()
    }

    open fun decode() {
        this.senderId = this.smartBuffer.readUInt16LE()
        this.action = this.smartBuffer.readUInt16LE()
        this.dataLength = this.smartBuffer.readInt32LE()
    }

    @JvmName("readSenderId")
    fun getSenderId(): Int = this.senderId

    fun readInt32LE(): Int = this.smartBuffer.readInt32LE()

    fun readUInt32LE(): Int = this.smartBuffer.readUInt32LE()

    fun readUInt16LE(): Int = this.smartBuffer.readUInt16LE()

    fun readUInt16BE(): Int = this.smartBuffer.readUInt16BE()

    fun readUInt8(): Int = this.smartBuffer.readUInt8()

    fun incrementReadOffset(num: Int) {
        this.smartBuffer.readOffset = this.smartBuffer.readOffset + num
    }

    fun readSLString(): String {
        val len = this.smartBuffer.readInt32LE()
        val str = this.smartBuffer.readString(len)
        this.incrementReadOffset(slackForAlignment(len))
        return str
    }

    fun readSLArray(): IntArray {
        val len = this.smartBuffer.readInt32LE()
        val arr = IntArray(len) { this.smartBuffer.readUInt8() }
        this.incrementReadOffset(slackForAlignment(len))
        return arr
    }

    /**
     * Eight int16 LE fields as writeSLDateTime writes them; the day of week is dropped because
     * LocalDateTime derives it from the date.
     */
    fun readSLDateTime(): LocalDateTime {
        val year = this.smartBuffer.readInt16LE().toInt()
        val month = this.smartBuffer.readInt16LE().toInt()
        this.smartBuffer.readInt16LE() // day of week
        val day = this.smartBuffer.readInt16LE().toInt()
        val hour = this.smartBuffer.readInt16LE().toInt()
        val minute = this.smartBuffer.readInt16LE().toInt()
        val second = this.smartBuffer.readInt16LE().toInt()
        val millisecond = this.smartBuffer.readInt16LE().toInt()
        return LocalDateTime(year, month, day, hour, minute, second, millisecond * 1_000_000)
    }

    fun isBitSet(value: Int, bit: Int): Boolean {
        return (value shr bit) and 1 == 1
    }

    /**
     * Minutes after midnight as "HHMM", so 450 gives "0730"; the inverse of Outbound.encodeTime.
     */
    fun decodeTime(rawTime: Int): String {
        return (rawTime / 60).toString().padStart(2, '0') + (rawTime % 60).toString().padStart(2, '0')
    }

    /**
     * Day names whose bit is set in the mask, in DAY_VALUES order; the inverse of encodeDayMask.
     */
    fun decodeDayMask(dayMask: Int): List<String> {
        return DAY_VALUES.filterValues { dayMask and it != 0 }.keys.toList()
    }
}
