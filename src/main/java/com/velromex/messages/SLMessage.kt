/*
 * Holds the ids, action and SmartBuffer every message works on. smartBuffer is lateinit, so
 * readOffset, length and toBuffer throw until a buffer is assigned.
 */
package com.velromex.messages

import com.ditchoom.buffer.PlatformBuffer
import com.velromex.smart_buffer.SmartBuffer

/**
 * Bit flags per day, combined by summing in encodeDayMask.
 */
val DAY_VALUES = mapOf(
    "Mon" to 1,
    "Tue" to 2,
    "Wed" to 4,
    "Thu" to 8,
    "Fri" to 16,
    "Sat" to 32,
    "Sun" to 64
)

open class SLMessage(controllerId: Int = 0, senderId: Int = 0) {
    open var controllerId = controllerId
    open var senderId = senderId
    protected var wroteSize = false
    lateinit var smartBuffer: SmartBuffer
    var action: Int = 0
    var dataLength = 0

    companion object {
        var MSG_ID: Int = 0

        /**
         * Bytes needed to reach the next multiple of four: 5 gives 3, 8 gives 0.
         */
        fun slackForAlignment(value: Int): Int {
            return (4 - value % 4) % 4
        }
    }

    fun getDayValue(dayName: String): Int {
        return DAY_VALUES[dayName] ?: 0
    }

    open fun toBuffer(): PlatformBuffer {
        return this.smartBuffer.toBuffer()
    }

    val readOffset: Int
        get() = this.smartBuffer.readOffset

    val length: Int
        get() = this.smartBuffer.length
}
