// Stand-in for the pool controller's network adapter (a device these machines lack): the adapter's
// wire format, encoded and decoded here with java.nio only, never with the library's classes.
package stubs

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime

/**
 * Action numbers the stand-in answers. A request's action is always its reply's action − 1.
 */
object AdapterActions {
    const val LOGIN_FAILURE = 13
    const val CHALLENGE = 14
    const val CHALLENGE_REPLY = 15
    const val PING = 16
    const val PING_REPLY = 17
    const val LOGIN = 27
    const val LOGIN_REPLY = 28
    const val UNKNOWN_COMMAND = 30
    const val BAD_PARAMETER = 31
    const val VERSION = 8120
    const val VERSION_REPLY = 8121
    const val ADD_CLIENT = 12522
    const val ADD_CLIENT_REPLY = 12523
    const val REMOVE_CLIENT = 12524
    const val REMOVE_CLIENT_REPLY = 12525
}

/** One frame: sender id (u16), action (u16) and the payload (header not included). */
class Frame(val senderId: Int, val action: Int, val payload: ByteArray = ByteArray(0)) {
    fun reader(): PayloadReader = PayloadReader(payload)

    override fun toString(): String = "Frame(sender=$senderId, action=$action, ${payload.size} bytes)"
}

/**
 * Frame encoding and decoding. A frame is an 8-byte little-endian header — sender id (u16),
 * action (u16), payload length (i32, header not counted) — followed by the payload.
 */
object Wire {
    const val HEADER_SIZE = 8

    /** Raw text (no frame) the client sends first on a TCP session. */
    const val CONNECT_TEXT = "CONNECTSERVERHOST\r\n\r\n"

    /** Frames announcing a larger payload than this are treated as garbage. */
    const val MAX_PAYLOAD = 16 * 1024 * 1024

    fun encodeFrame(senderId: Int, action: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort((senderId and 0xFFFF).toShort())
        buf.putShort((action and 0xFFFF).toShort())
        buf.putInt(payload.size)
        buf.put(payload)
        return buf.array()
    }

    fun encodeFrame(frame: Frame): ByteArray = encodeFrame(frame.senderId, frame.action, frame.payload)

    /** Decodes one whole frame from [bytes]; the length field must match the bytes given. */
    fun decodeFrame(bytes: ByteArray): Frame {
        require(bytes.size >= HEADER_SIZE) { "Frame shorter than its header: ${bytes.size} bytes" }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val senderId = buf.short.toInt() and 0xFFFF
        val action = buf.short.toInt() and 0xFFFF
        val length = buf.int
        require(length == bytes.size - HEADER_SIZE) {
            "Frame length field $length does not match the ${bytes.size - HEADER_SIZE} payload bytes"
        }
        return Frame(senderId, action, bytes.copyOfRange(HEADER_SIZE, bytes.size))
    }

    /**
     * Reads one frame from [input]. Returns null on a clean end of stream before a header; throws
     * [EOFException] on a stream cut inside a frame and IllegalArgumentException on a bad length.
     */
    fun readFrame(input: InputStream): Frame? {
        val header = ByteArray(HEADER_SIZE)
        val first = input.read(header, 0, HEADER_SIZE)
        if (first < 0) return null
        readFully(input, header, first)
        val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val senderId = buf.short.toInt() and 0xFFFF
        val action = buf.short.toInt() and 0xFFFF
        val length = buf.int
        require(length in 0..MAX_PAYLOAD) { "Bad payload length $length for action $action" }
        val payload = ByteArray(length)
        readFully(input, payload, 0)
        return Frame(senderId, action, payload)
    }

    /** Reads exactly [count] bytes, throwing [EOFException] if the stream ends first. */
    fun readExactly(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        readFully(input, bytes, 0)
        return bytes
    }

    private fun readFully(input: InputStream, into: ByteArray, alreadyRead: Int) {
        var off = alreadyRead
        while (off < into.size) {
            val n = input.read(into, off, into.size - off)
            if (n < 0) throw EOFException("Stream ended after $off of ${into.size} bytes")
            off += n
        }
    }

    /** Zero bytes needed after [length] bytes to reach a multiple of 4. */
    fun padding(length: Int): Int = (4 - length % 4) % 4
}

/**
 * Builds a payload, little-endian. Each write returns this, so calls chain:
 * `PayloadWriter().int32(1).slString("x").toByteArray()`.
 */
class PayloadWriter(initialCapacity: Int = 64) {
    private var buf: ByteBuffer = ByteBuffer.allocate(initialCapacity).order(ByteOrder.LITTLE_ENDIAN)

    private fun ensure(extra: Int) {
        if (buf.remaining() >= extra) return
        var cap = buf.capacity() * 2
        while (cap - buf.position() < extra) cap *= 2
        val bigger = ByteBuffer.allocate(cap).order(ByteOrder.LITTLE_ENDIAN)
        buf.flip()
        bigger.put(buf)
        buf = bigger
    }

    fun int32(value: Int) = apply { ensure(4); buf.putInt(value) }

    fun int16(value: Int) = apply { ensure(2); buf.putShort(value.toShort()) }

    fun uint16(value: Int) = apply { ensure(2); buf.putShort((value and 0xFFFF).toShort()) }

    fun uint8(value: Int) = apply { ensure(1); buf.put((value and 0xFF).toByte()) }

    /** Raw bytes, no count and no padding. */
    fun bytes(value: ByteArray) = apply { ensure(value.size); buf.put(value) }

    /** Zero bytes up to the next multiple of 4 of the payload written so far. */
    fun pad4() = apply { repeat(Wire.padding(buf.position())) { uint8(0) } }

    /** SL string: int32 byte count, the UTF-8 bytes, zero padding to a multiple of 4. */
    fun slString(value: String) = apply {
        val b = value.toByteArray(Charsets.UTF_8)
        int32(b.size)
        bytes(b)
        repeat(Wire.padding(b.size)) { uint8(0) }
    }

    /** SL byte array: int32 count, the bytes, zero padding to a multiple of 4. */
    fun slBytes(value: ByteArray) = apply {
        int32(value.size)
        bytes(value)
        repeat(Wire.padding(value.size)) { uint8(0) }
    }

    /**
     * SL date-time: eight int16 fields — year, month, day of week (Sunday = 1 … Saturday = 7),
     * day of month, hour, minute, second, millisecond.
     */
    fun slDateTime(value: LocalDateTime) = apply {
        int16(value.year)
        int16(value.monthValue)
        int16(value.dayOfWeek.value % 7 + 1)
        int16(value.dayOfMonth)
        int16(value.hour)
        int16(value.minute)
        int16(value.second)
        int16(value.nano / 1_000_000)
    }

    val size: Int get() = buf.position()

    fun toByteArray(): ByteArray = buf.array().copyOf(buf.position())
}

/**
 * Reads a payload, little-endian, the reverse of [PayloadWriter]. Reading past the end throws
 * java.nio.BufferUnderflowException (the stand-in answers such a request with BadParameter 31).
 */
class PayloadReader(payload: ByteArray) {
    private val buf: ByteBuffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)

    val remaining: Int get() = buf.remaining()
    val position: Int get() = buf.position()

    fun int32(): Int = buf.int

    fun int16(): Int = buf.short.toInt()

    fun uint16(): Int = buf.short.toInt() and 0xFFFF

    fun uint8(): Int = buf.get().toInt() and 0xFF

    fun bytes(count: Int): ByteArray = ByteArray(count).also { buf.get(it) }

    fun skip(count: Int) {
        if (count > buf.remaining()) throw java.nio.BufferUnderflowException()
        buf.position(buf.position() + count)
    }

    fun slString(): String {
        val n = slCount()
        val s = String(bytes(n), Charsets.UTF_8)
        skip(Wire.padding(n))
        return s
    }

    fun slBytes(): ByteArray {
        val n = slCount()
        val b = bytes(n)
        skip(Wire.padding(n))
        return b
    }

    /** Reads the eight int16 fields of an SL date-time; the day-of-week field is read and ignored. */
    fun slDateTime(): LocalDateTime {
        val year = int16()
        val month = int16()
        int16() // day of week, Sunday = 1
        val day = int16()
        val hour = int16()
        val minute = int16()
        val second = int16()
        val millis = int16()
        return LocalDateTime.of(year, month, day, hour, minute, second, millis * 1_000_000)
    }

    private fun slCount(): Int {
        val n = int32()
        if (n < 0 || n > buf.remaining()) throw java.nio.BufferUnderflowException()
        return n
    }
}
