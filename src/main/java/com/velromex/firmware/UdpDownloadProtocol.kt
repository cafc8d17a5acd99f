/*
 * Encodes and decodes the datagrams of a UDP download protocol, where every packet is an 8-byte
 * little-endian header (command byte, status byte, 16-bit extra field, 32-bit param field)
 * followed by an optional body. All request builders go through commandPacket, and incoming bytes
 * go through parse before ping replies are interpreted or acks and reboot notices are tested.
 * Block-size helpers derive a starting chunk size from a ping reply and shrink it on retry. No
 * network calls are made here; callers use the timing, retry and message constants.
 */
package com.velromex.firmware

/**
 * Packet constants and helpers for the UDP RAM/flash loader download protocol.
 *
 * It contains no network operations.
 */
object UdpDownloadProtocol {
    const val PORT = 2000
    /**
     * parse returns null for anything shorter than this header.
     */
    const val HEADER_SIZE = 8

    /**
     * blockSizeForPing never returns more than DEFAULT_BLOCK_SIZE, and nextBlockSize never returns
     * less than MIN_BLOCK_SIZE.
     */
    const val DEFAULT_BLOCK_SIZE = 512
    const val MIN_BLOCK_SIZE = 32

    const val PING_TIMEOUT_MS = 2_000L
    const val BLOCK_TIMEOUT_MS = 2_000L
    const val REBOOT_TIMEOUT_MS = 2_000L
    const val RAM_LOADER_POLL_MS = 500L
    const val RAM_LOADER_ATTEMPTS = 15
    const val POST_REBOOT_HOLD_MS = 5_000L
    const val RECONNECT_TIMEOUT_MS = 180_000L
    const val RECONNECT_POLL_MS = 1_000L
    const val MAX_BLOCK_RETRIES = 8
    const val USER_BLOCK_THRESHOLD = 256 * 1024

    /**
     * Command codes occupy header byte 0, and isAck expects a reply's command byte to equal the
     * request's code.
     */
    const val CMD_PING: UByte = 0x01u
    const val CMD_RAM_DATA: UByte = 0x02u
    const val CMD_RAM_SIZE: UByte = 0x03u
    const val CMD_FLASH_DATA: UByte = 0x04u
    const val CMD_RUN: UByte = 0x05u
    const val CMD_REBOOT: UByte = 0x06u
    const val CMD_SET_IP: UByte = 0x07u
    const val CMD_SET_IP_MAC: UByte = 0x08u
    const val CMD_QUERY_EXTENDED: UByte = 0x7Fu

    const val STATUS_PING_OK: UByte = 0x01u
    const val STATUS_ACK: UByte = 0x06u
    const val STATUS_REBOOTING: UByte = 0x0Au

    /** Firmware version the upgrade targets. */
    const val TARGET_VERSION = "5.2 Build 738.0 Rel"

    /** Version token matching [TARGET_VERSION]. */
    const val TARGET_VERSION_TOKEN = "5_2_738_0"

    /** Minimum supported earlier release. */
    const val MINIMUM_VERSION = "4.0.222.0"

    const val GETTING_VERSION = "Getting Version Information..."
    const val CONNECTING_UDP = "Connecting UDP Downloader..."
    const val LOOKING_FOR_RAM_LOADER = "Looking for RAM loader."
    const val RAM_LOADER_FOUND = "RAM Loader found."
    const val DOWNLOAD_COMPLETE = "Download Complete :)"
    const val SENT_REBOOT = "Sent Reboot command to target!"
    const val REBOOTING_TARGET = "Rebooting Target System"
    const val RECONNECTING = "Reconnecting To System.."
    const val SYSTEM_UPGRADE_SUCCESS_PREFIX = "System Upgrade to "

    /** Build the ping request: an 8-byte header with no body. */
    fun pingRequest(): ByteArray = commandPacket(CMD_PING)

    /** Build the RAM size request carrying [sizeBytes] in the param field. */
    fun ramSizeRequest(sizeBytes: Int): ByteArray = commandPacket(CMD_RAM_SIZE, param = sizeBytes)

    /** Build the run request. */
    fun runRequest(): ByteArray = commandPacket(CMD_RUN)

    /** Build the reboot request. */
    fun rebootRequest(): ByteArray = commandPacket(CMD_REBOOT)

    /** Build the extended query request. */
    fun extendedQueryRequest(): ByteArray = commandPacket(CMD_QUERY_EXTENDED)

    /** Decode the writable block size advertised by the loader ping response. */
    fun blockSizeForPing(reply: UdpPingReply): Int {
        // The candidate size is extraParam minus 50, so extraParam 301 gives usable 251.
        val usable = reply.extraParam - 50
        // Out-of-range candidates fall back to DEFAULT_BLOCK_SIZE, and in-range ones have their
        // low bit cleared (251 becomes 250), so the result is always an even value from 32 to 512.
        return when {
            usable < MIN_BLOCK_SIZE -> DEFAULT_BLOCK_SIZE
            usable > DEFAULT_BLOCK_SIZE -> DEFAULT_BLOCK_SIZE
            else -> usable and 0xFFFE
        }
    }

    /** Build one RAM/flash data block at [offset]. */
    fun dataBlock(command: UByte, offset: Int, payload: ByteArray): ByteArray {
        require(command == CMD_RAM_DATA || command == CMD_FLASH_DATA) {
            "data blocks must use RAM (2) or FLASH (4) commands"
        }
        // The length must fit the 16-bit extra field, which caps the payload at 65535 bytes.
        require(payload.size <= UShort.MAX_VALUE.toInt()) {
            "UDP download block too large: ${payload.size}"
        }
        // The block length goes in the header's extra field and the offset in its param field.
        return commandPacket(command, extra = payload.size, param = offset, body = payload)
    }

    /** Build one FLASH data block at [offset]. */
    fun flashBlock(offset: Int, payload: ByteArray): ByteArray = dataBlock(CMD_FLASH_DATA, offset, payload)

    /** Build an 8-byte little-endian header followed by [body]. */
    fun commandPacket(command: UByte, status: UByte = 0u, extra: Int = 0, param: Int = 0, body: ByteArray = ByteArray(0)): ByteArray {
        // Only the low 16 bits of extra are stored, so values outside 0 to 65535 are silently
        // truncated.
        val packet = ByteArray(HEADER_SIZE + body.size)
        packet[0] = command.toByte()
        packet[1] = status.toByte()
        writeUInt16LE(packet, 2, extra)
        writeInt32LE(packet, 4, param)
        body.copyInto(packet, destinationOffset = HEADER_SIZE)
        return packet
    }

    /** Parse one UDP datagram. Returns null if it is too short to be a download packet. */
    fun parse(packet: ByteArray): UdpDownloadPacket? {
        // Short datagrams give null rather than throwing, so callers can skip stray packets.
        if (packet.size < HEADER_SIZE) return null
        // copyOfRange copies, so the result does not share the caller's buffer.
        val body = if (packet.size > HEADER_SIZE) {
            packet.copyOfRange(HEADER_SIZE, packet.size)
        } else {
            ByteArray(0)
        }
        return UdpDownloadPacket(
            command = packet[0].toUByte(),
            status = packet[1].toUByte(),
            extra = readUInt16LE(packet, 2),
            param = readInt32LE(packet, 4),
            body = body
        )
    }

    /** Parse a loader identity reply from a datagram; null if it is not a ping reply. */
    fun parsePingReply(packet: ByteArray): UdpPingReply? = parse(packet)?.let { parsePingReply(it) }

    /** Parse the loader identity response fields from an already decoded packet. */
    fun parsePingReply(packet: UdpDownloadPacket): UdpPingReply? {
        if (packet.command != CMD_PING) return null
        // The upper half of param is the mtu and the lower half becomes extraParam, so param
        // 0x01F40140 gives mtu 500 and extraParam 320; a zero upper half makes mtu 512.
        val mtu = (packet.param ushr 16).let { if (it == 0) DEFAULT_BLOCK_SIZE else it }
        return UdpPingReply(
            extra = packet.extra,
            extraParam = packet.param and 0xFFFF,
            mtu = mtu,
            name = toCString(packet.body)
        )
    }

    /**
     * Both the command byte and the ACK status must match, so an ACK for a different command
     * returns false.
     */
    fun isAck(packet: UdpDownloadPacket, command: UByte): Boolean = packet.command == command && packet.status == STATUS_ACK

    /**
     * Either signal suffices: the reboot command byte with any status, or the rebooting status on
     * any command.
     */
    fun isRebootNotice(packet: UdpDownloadPacket): Boolean = packet.command == CMD_REBOOT || packet.status == STATUS_REBOOTING

    /** Halve the block size, keeping it even and at least [MIN_BLOCK_SIZE]. */
    fun nextBlockSize(current: Int): Int {
        // Halving and then clearing the low bit keeps sizes even: 100 gives 50, and 50 gives 25,
        // then 24, then 32 after the floor, so repeated calls settle at MIN_BLOCK_SIZE.
        var next = current / 2
        if ((next and 1) == 1) next -= 1
        return next.coerceAtLeast(MIN_BLOCK_SIZE)
    }

    /** True when the image is larger than [USER_BLOCK_THRESHOLD]. */
    fun shouldSkipUserAndIdBlocks(imageSize: Int): Boolean = imageSize > USER_BLOCK_THRESHOLD

    /**
     * The low byte is written first, and bits above 16 are dropped.
     */
    private fun writeUInt16LE(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    }

    private fun writeInt32LE(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        dest[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        dest[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    private fun readUInt16LE(src: ByteArray, offset: Int): Int {
        val b0 = src[offset].toInt() and 0xFF
        val b1 = src[offset + 1].toInt() and 0xFF
        return b0 or (b1 shl 8)
    }

    /**
     * Each byte is masked with 0xFF to undo sign extension, but a fourth byte of 0x80 or more
     * still sets the Int sign bit, so large params come back negative.
     */
    private fun readInt32LE(src: ByteArray, offset: Int): Int {
        val b0 = src[offset].toInt() and 0xFF
        val b1 = src[offset + 1].toInt() and 0xFF
        val b2 = src[offset + 2].toInt() and 0xFF
        val b3 = src[offset + 3].toInt() and 0xFF
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    private fun toCString(bytes: ByteArray): String {
        // The name ends at the first NUL or at the end of the body; a leading NUL or an empty body
        // gives an empty string.
        val end = bytes.indexOfFirst { it == 0.toByte() }.let { if (it < 0) bytes.size else it }
        if (end <= 0) return ""
        return bytes.decodeToString(0, end).trim()
    }
}
