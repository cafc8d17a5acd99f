package com.velromex

import com.velromex.messages.Inbound
import com.velromex.messages.Outbound
import com.velromex.smart_buffer.SmartBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDateTime

class SmartBufferTest {
    @Test
    fun outboundFrameReadsBackThroughInbound() {
        val date = LocalDateTime(2026, 12, 16, 10, 30, 15, 250_000_000)
        val out = Outbound(senderId = 9, messageId = 12526).apply {
            createBaseMessage()
            writeInt32LE(-2)
            writeSLString("hello")
            writeSLArray(byteArrayOf(1, 2, 3))
            writeSLDateTime(date)
        }
        val msg = Inbound().apply { readFromBuffer(out.toBuffer()) }
        assertEquals(9, msg.senderId)
        assertEquals(12526, msg.action)
        assertEquals(4 + 12 + 8 + 16, msg.dataLength)
        assertEquals(-2, msg.readInt32LE())
        assertEquals("hello", msg.readSLString())
        assertContentEquals(intArrayOf(1, 2, 3), msg.readSLArray())
        assertEquals(date, msg.readSLDateTime())
    }

    @Test
    fun keepsItsBytesWhenItGrows() {
        val buffer = SmartBuffer.fromSize(4, Charsets.UTF_8)
        repeat(100) { buffer.writeInt32LE(it) }
        assertEquals(400, buffer.length)
        assertEquals((0 until 100).toList(), List(100) { buffer.readInt32LE() })
    }
}
