/*
 * Checks the byte-buffer layer: an Outbound frame read back through Inbound, and SmartBuffer
 * growth. It also covers every fixed-width read and write in both byte orders, string encodings,
 * inserts that shift bytes already written, and the standalone little-endian helpers. hex renders
 * a buffer's written length as upper-case hex pairs, so expected layouts are spelled out byte by
 * byte.
 */
package com.velromex

import com.velromex.messages.Inbound
import com.velromex.messages.Outbound
import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.default
import com.velromex.smart_buffer.ReadDoubleLE
import com.velromex.smart_buffer.SmartBuffer
import com.velromex.smart_buffer.SmartBufferOptions
import com.velromex.smart_buffer.readBigInt64LE
import com.velromex.smart_buffer.toByteArray
import com.velromex.smart_buffer.writeBigInt64LE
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
        // dataLength counts only the payload. That is 4 for the int32 and 12 for "hello" (length
        // word, five bytes, padded to a multiple of 4). It adds 8 for the three-byte array, padded
        // the same way, and 16 for the date.
        assertEquals(4 + 12 + 8 + 16, msg.dataLength)
        assertEquals(-2, msg.readInt32LE())
        assertEquals("hello", msg.readSLString())
        // readSLArray returns the bytes as ints.
        assertContentEquals(intArrayOf(1, 2, 3), msg.readSLArray())
        assertEquals(date, msg.readSLDateTime())
    }

    @Test
    fun keepsItsBytesWhenItGrows() {
        val buffer = SmartBuffer.fromSize(4, Charsets.UTF_8)
        // Starting from 4 bytes, 100 int32 writes must grow the buffer without losing earlier
        // values. The reads still start at offset 0, so reading and writing keep separate
        // positions.
        repeat(100) { buffer.writeInt32LE(it) }
        assertEquals(400, buffer.length)
        assertEquals((0 until 100).toList(), List(100) { buffer.readInt32LE() })
    }

    private fun hex(buffer: SmartBuffer) =
        buffer.toBuffer().readByteArray(buffer.length).joinToString(" ") { "%02X".format(it) }

    @Test
    fun eachWidthKeepsItsByteOrderAndValue() {
        // check writes into a fresh 16-byte buffer and compares its hex. It then reads back
        // through a new SmartBuffer over the same bytes and compares the value with its type, so
        // Short and Long results must match exactly.
        fun check(bytes: String, write: SmartBuffer.() -> Unit, read: SmartBuffer.() -> Any, value: Any) {
            val out = SmartBuffer.fromSize(16, null).apply(write)
            assertEquals(bytes, hex(out))
            assertEquals(value, SmartBuffer.fromBuffer(out.toBuffer()).read())
        }
        check("12 34", { writeInt16BE(0x1234) }, { readInt16BE() }, 0x1234.toShort())
        check("34 12", { writeInt16LE(0x1234) }, { readInt16LE() }, 0x1234.toShort())
        // Unsigned 16-bit reads return an Int, so 0xCAFE stays positive.
        check("CA FE", { writeUInt16BE(0xCAFE) }, { readUInt16BE() }, 0xCAFE)
        check("FE CA", { writeUInt16LE(0xCAFE) }, { readUInt16LE() }, 0xCAFE)
        check("55 66 77 88", { writeInt32BE(0x55667788) }, { readInt32BE() }, 0x55667788)
        check("88 77 66 55", { writeInt32LE(0x55667788) }, { readInt32LE() }, 0x55667788)
        check("0A 0B 0C 0D", { writeUInt32BE(0x0A0B0C0D) }, { readUInt32BE() }, 0x0A0B0C0D)
        check("1D 2C 3B 7A", { writeUInt32LE(0x7A3B2C1D) }, { readUInt32LE() }, 0x7A3B2C1D)
        // The value fits in the low four bytes, so big-endian order puts four zero bytes first.
        check("00 00 00 00 01 02 03 04", { writeInt64BE(0x01020304) }, { readInt64BE() }, 0x01020304L)
        check("FE FF FF FF FF FF FF FF", { writeInt64LE(-2) }, { readInt64LE() }, -2L)
        check("01 02 03 04 05 06 07 08", { writeUInt64BE(0x0102030405060708) }, { readUInt64BE() }, 0x0102030405060708)
        check("88 77 66 55 44 33 22 11", { writeUInt64LE(0x1122334455667788) }, { readUInt64LE() }, 0x1122334455667788)
        // -2.5f is 0xC0200000 in IEEE 754 single precision, and -0.125 below is 0xBFC0000000000000
        // in double precision.
        check("C0 20 00 00", { writeFloatBE(-2.5f) }, { readFloatBE() }, -2.5f)
        check("00 00 20 C0", { writeFloatLE(-2.5f) }, { readFloatLE() }, -2.5f)
        check("BF C0 00 00 00 00 00 00", { writeDoubleBE(-0.125) }, { readDoubleBE() }, -0.125)
        check("00 00 00 00 00 00 C0 BF", { writeDoubleLE(-0.125) }, { readDoubleLE() }, -0.125)
        // Two bytes are written, then an int32 is inserted at offset 0. The insert moves them to
        // offsets 4 and 5 and lengthens the buffer to six bytes.
        check("0D 0C 0B 0A 11 22", { writeUInt8(0x11).writeUInt8(0x22).insertUInt32LE(0x0A0B0C0D, 0) }, { readUInt32LE() }, 0x0A0B0C0D)
    }

    @Test
    fun stringsUseTheirEncodingAndInsertsMoveWrittenBuffers() {
        // ISO-8859-1 writes è and é as the single bytes E8 and E9. writeStringNT adds a NUL, and
        // readStringNT stops at it.
        val latin = SmartBuffer(SmartBufferOptions(Charsets.ISO_8859_1, 32)).writeString("Crème").writeStringNT("é")
        assertEquals("43 72 E8 6D 65 E9 00", hex(latin))
        assertEquals("Crème", latin.readString(5))
        assertEquals("é", latin.readStringNT())

        val inserted = SmartBuffer.fromSize(8, null).writeUInt8(1)
            .writeBuffer(BufferFactory.default.wrap(byteArrayOf(2, 3, 4))).insertInt32LE(0x0A0B0C0D, 1)
        assertEquals("01 0D 0C 0B 0A 02 03 04", hex(inserted))
    }

    @Test
    fun littleEndianHelpersSwapTheBigEndianBufferAndToByteArrayReadsIt() {
        assertEquals(-0.125, ReadDoubleLE(SmartBuffer.fromSize(8, null).writeDoubleLE(-0.125).toBuffer(), 0))
        // writeBigInt64LE stores the low byte first at absolute offset 0, and readBigInt64LE
        // reverses that order.
        val buffer = BufferFactory.default.allocate(8).writeBigInt64LE(0x0102030405060708, 0)
        assertEquals(0x0102030405060708, buffer.readBigInt64LE(0))
        // With the position at 3, toByteArray yields the bytes before it, 8, 7, 6, and leaves the
        // position where it was.
        buffer.position(3)
        assertContentEquals(byteArrayOf(8, 7, 6), buffer.toByteArray())
        assertEquals(3, buffer.position())
    }
}
