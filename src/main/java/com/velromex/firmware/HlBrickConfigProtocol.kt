/*
 * Builds and parses the fixed-size UDP packets of the brick config exchange. A query is an 8-byte
 * header, and a set is a 4-byte header followed by a 100-byte record. parseRecord decodes a
 * received record at fixed offsets into HlBrickConfigRecord, keeping the raw bytes so a record can
 * be sent back through setRequest. matchesTarget ties a parsed record to an AdapterTarget by MAC
 * suffix.
 */
package com.velromex.firmware

/**
 * HlBrick config protocol constants and pure wire helpers.
 */
object HlBrickConfigProtocol {
    const val PORT = 1444
    const val ALT_PORT = 444

    const val QUERY_TYPE = 4
    const val SET_TYPE = 7
    const val QUERY_SIZE = 8
    const val RECORD_SIZE = 100
    const val SET_PACKET_SIZE = 104

    const val QUERY_TIMEOUT_MS = 10_000L
    const val QUERY_INTERVAL_MS = 1_000L
    const val SEND_AFTER_UDP_FAIL_MS = 30_000L
    const val MAX_CONFIG_SENDS = 5

    const val OFFSET_IP = 0
    const val OFFSET_NETMASK = 4
    const val OFFSET_GATEWAY = 8
    const val OFFSET_DNS = 12
    const val OFFSET_MAC = 16
    const val OFFSET_NAME = 22
    const val NAME_BYTES = 28
    const val OFFSET_TCP_PORT = 50
    const val OFFSET_VERSION = 54

    /**
     * Only the first four bytes carry the type, little-endian as 04 00 00 00, and the other four
     * stay zero.
     */
    fun queryRequest(): ByteArray {
        val b = ByteArray(QUERY_SIZE)
        writeInt32LE(b, 0, QUERY_TYPE)
        return b
    }

    /**
     * The record must be exactly 100 bytes, so with the 4-byte header the packet fills all 104
     * bytes.
     */
    fun setRequest(record: ByteArray): ByteArray {
        require(record.size == RECORD_SIZE) { "Brick config record must be $RECORD_SIZE bytes, was ${record.size}" }
        val b = ByteArray(SET_PACKET_SIZE)
        writeInt32LE(b, 0, SET_TYPE)
        record.copyInto(b, 4)
        return b
    }

    /**
     * Returns null for input shorter than a record and ignores any bytes past 100. It copies those
     * 100 bytes so that later changes to the input buffer do not change rawRecord.
     */
    fun parseRecord(bytes: ByteArray): HlBrickConfigRecord? {
        if (bytes.size < RECORD_SIZE) return null
        val raw = bytes.copyOf(RECORD_SIZE)
        return HlBrickConfigRecord(
            rawRecord = raw,
            ip = ipv4FromLeU32(readInt32LE(raw, OFFSET_IP)),
            netmask = ipv4FromLeU32(readInt32LE(raw, OFFSET_NETMASK)),
            gateway = ipv4FromLeU32(readInt32LE(raw, OFFSET_GATEWAY)),
            dns = ipv4FromLeU32(readInt32LE(raw, OFFSET_DNS)),
            mac = formatMac(raw, OFFSET_MAC),
            hlBrickName = cString(raw, OFFSET_NAME, NAME_BYTES),
            tcpPort = readInt32LE(raw, OFFSET_TCP_PORT),
            platformVersion = cString(raw, OFFSET_VERSION, RECORD_SIZE - OFFSET_VERSION),
        )
    }

    fun matchesTarget(record: HlBrickConfigRecord, target: AdapterTarget): Boolean {
        // Takes the text after the last space, or the whole name if there is none, so "X:
        // 1a-2b-3c" gives "1a-2b-3c". It then requires the record's MAC to equal the fixed prefix
        // plus that suffix, ignoring case.
        val macSuffix = target.systemName.substringAfterLast(' ', target.systemName).trim()
        return Regex("[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}").matches(macSuffix) &&
            record.mac.equals("00-C0-33-$macSuffix", ignoreCase = true)
    }

    /** Interprets a little-endian IPv4 32-bit integer as dotted a.b.c.d. */
    internal fun ipv4FromLeU32(value: Int): String {
        // The value is widened to an unsigned Long and printed most significant byte first. For
        // example, wire bytes C0 A8 01 05, read little-endian as 0x0501A8C0, print as 5.1.168.192.
        val v = value.toLong() and 0xffff_ffffL
        val a = ((v ushr 24).toInt()) and 0xff
        val b = ((v ushr 16).toInt()) and 0xff
        val c = ((v ushr 8).toInt()) and 0xff
        val d = (v.toInt()) and 0xff
        return "$a.$b.$c.$d"
    }

    /**
     * Reads the six bytes from offset as uppercase two-digit hex joined by dashes, so a byte of
     * 0x0a prints as "0A".
     */
    internal fun formatMac(src: ByteArray, offset: Int): String =
        (0 until 6).joinToString("-") { i ->
            (src[offset + i].toInt() and 0xff).toString(16).padStart(2, '0').uppercase()
        }

    /**
     * Writes the lowest byte first, so 7 becomes 07 00 00 00.
     */
    internal fun writeInt32LE(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xff).toByte()
        dest[offset + 1] = ((value ushr 8) and 0xff).toByte()
        dest[offset + 2] = ((value ushr 16) and 0xff).toByte()
        dest[offset + 3] = ((value ushr 24) and 0xff).toByte()
    }

    internal fun readInt32LE(src: ByteArray, offset: Int): Int {
        // The 0xff masks stop a negative byte from sign-extending over the higher bytes.
        return (src[offset].toInt() and 0xff) or
            ((src[offset + 1].toInt() and 0xff) shl 8) or
            ((src[offset + 2].toInt() and 0xff) shl 16) or
            ((src[offset + 3].toInt() and 0xff) shl 24)
    }

    /**
     * Stops at the first NUL, at max bytes, or at the array end, whichever comes first. It returns
     * an empty string when the first byte is NUL and trims surrounding whitespace otherwise.
     */
    private fun cString(src: ByteArray, offset: Int, max: Int): String {
        val end = minOf(offset + max, src.size)
        var n = offset
        while (n < end && src[n].toInt() != 0) n++
        return if (n <= offset) "" else src.decodeToString(offset, n).trim()
    }
}
