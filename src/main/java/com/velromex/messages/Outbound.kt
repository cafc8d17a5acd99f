/*
 * Builds outgoing requests in a SmartBuffer. createBaseMessage starts a new buffer with a header
 * of two 16-bit fields: the sender id and the action. Write helpers then append the payload.
 * toBuffer adds the 32-bit size field at offset 4 and returns the bytes rewound to position 0. Set
 * the action before createBaseMessage, because the header copies it at that moment.
 */
package com.velromex.messages

import com.ditchoom.buffer.PlatformBuffer
import com.velromex.smart_buffer.DEFAULT_SMARTBUFFER_SIZE
import com.velromex.smart_buffer.SmartBuffer
import com.velromex.smart_buffer.SmartBufferOptions
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.isoDayNumber

open class Outbound(controllerId: Int = 0, senderId: Int = 0, messageId: Int? = null) :
    SLMessage(controllerId, senderId) {

    init {
        this.action = messageId ?: 0
    }

    fun createBaseMessage(senderId: Int? = null) {
        val options = SmartBufferOptions(Charsets.UTF_8, DEFAULT_SMARTBUFFER_SIZE)
        this.smartBuffer = SmartBuffer(options)
        this.addHeader(senderId)
    }

    private fun addHeader(senderId: Int? = null) {
        this.smartBuffer.writeUInt16LE(senderId ?: this.senderId)
        this.smartBuffer.writeUInt16LE(this.action)
        // Cleared so the next toBuffer inserts the size field rather than overwriting it.
        this.wroteSize = false
    }

    /**
     * Sums each day's bit from DAY_VALUES, so Mon and Wed give 1 + 4 = 5; an unknown name adds 0.
     */
    fun encodeDayMask(daysArray: Array<String>): Int {
        var dayMask = 0
        for (day in daysArray) {
            dayMask += getDayValue(day)
        }
        return dayMask
    }

    fun writeSLDateTime(date: LocalDateTime) {
        this.smartBuffer.writeInt16LE(date.year)
        this.smartBuffer.writeInt16LE(date.monthNumber)
        // isoDayNumber runs from Monday 1 to Sunday 7, so % 7 + 1 maps Sunday to 1 and Saturday to
        // 7.
        this.smartBuffer.writeInt16LE(date.dayOfWeek.isoDayNumber % 7 + 1)
        this.smartBuffer.writeInt16LE(date.dayOfMonth)
        this.smartBuffer.writeInt16LE(date.hour)
        this.smartBuffer.writeInt16LE(date.minute)
        this.smartBuffer.writeInt16LE(date.second)
        this.smartBuffer.writeInt16LE((date.nanosecond / 1e6).toInt()) // Convert nanosecond to millisecond
    }

    fun writeInt32LE(value: Int) {
        this.smartBuffer.writeInt32LE(value)
    }

    fun encode() {}

    override fun toBuffer(): PlatformBuffer {
        encode()

        if (!wroteSize) {
            // The 4-byte header is not counted: a header plus 8 payload bytes gives length 12, so
            // 8 is inserted at offset 4, making 16 bytes.
            smartBuffer.insertInt32LE(smartBuffer.length - 4, 4)
            wroteSize = true
        } else {
            // Length now includes the header and size field, so 16 - 8 rewrites the same 8 in
            // place.
            smartBuffer.writeInt32LE(smartBuffer.length - 8, 4)
        }

        val buffer = smartBuffer.toBuffer()
        buffer.position(0)
        return buffer
    }

    fun writeSLString(str: String) {
        val byteLength = str.toByteArray(this.smartBuffer.encoding).size
        this.smartBuffer.writeInt32LE(byteLength)

        this.smartBuffer.writeString(str)

        // Pads with zeros to a four-byte boundary, so a 5-byte string gets 3 zero bytes.
        skipWrite(slackForAlignment(byteLength))
    }

    fun writeSLBuffer(buf: PlatformBuffer) {
        this.smartBuffer.writeInt32LE(buf.limit())

        this.smartBuffer.writeBuffer(buf)
    }

    fun writeSLArray(arr: ByteArray, writeSize: Boolean = true) {
        if (writeSize) {
            smartBuffer.writeInt32LE(arr.size)
        }
        for (element in arr) {
            smartBuffer.writeUInt8(value = element.toInt())
        }
        skipWrite(slackForAlignment(arr.size))
    }

    fun writeSLArray(arr: IntArray) {
        smartBuffer.writeInt32LE(arr.size)
        for (element in arr) {
            smartBuffer.writeUInt8(value = element)
        }
        skipWrite(slackForAlignment(arr.size))
    }

    private fun skipWrite(num: Int) {
        if (num > 0) {
            for (i in 0..<num) {
                this.smartBuffer.writeUInt8(value = 0)
            }
        }
    }

    /**
     * Reads an HHMM string as minutes after midnight, so "0730" gives 450.
     */
    fun encodeTime(stringTime: String): Int {
        val hours = stringTime.substring(0, 2).toInt()
        val minutes = stringTime.substring(2, 4).toInt()
        return hours * 60 + minutes
    }

    companion object {
        val responseId: Int
            get() = MSG_ID + 1
    }
}
