// Stand-in for the pool controller's network adapter (a device these machines lack): its firmware
// side on 127.0.0.1 — the network record on UDP 1444 and 444, the loader on UDP 2000 and the flash
// file actions over TCP — plain and stateful, encoded with java.nio on its own.
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap

/**
 * The adapter's firmware side, made by [AdapterStub] and started with it.
 *
 * Network record ([record], 100 bytes, little-endian): IP, netmask, gateway and DNS as int32 words
 * (127.0.0.1 is 0x7F000001), the MAC 00-C0-33 followed by the last three pairs of the system name,
 * the name (28 bytes, zero-padded), the TCP port (int32) and the platform version (zero-padded to
 * the end). A query (type 4) on 1444 or 444 is answered with it; a set (type 7, 104 bytes) replaces
 * it with its last 100 bytes and gets no answer.
 *
 * Loader on UDP 2000, keyed by the command byte of the 8-byte header (command, status, u16 extra,
 * int32 param): ping 1 → command 1, param [MTU] << 16 | [EXTRA_PARAM], the name in the body; run 5
 * starts an empty [image] → command 5, status ACK; flash 4 (extra = length, param = offset) stores
 * its bytes at that offset → command 4, status ACK, the offset in param; reboot 6 → command 6,
 * status 0x0A, and a complete image (written from 0 without a gap) carrying "POOL: " text makes
 * that text, up to its first NUL, the version the TCP side reports.
 *
 * Flash files over TCP (each waited-for action answered with action + 1): format 14024 empties
 * [files], open 14020 (SL string name, int32 size, int32 size) starts an empty file, chunks 14000
 * (int32 count, the bytes, padding) are appended to it and get no answer, reboot 8170.
 */
class AdapterFirmware(private val stub: AdapterStub) {
    /** The network record the adapter answers with; set at [start], replaced by a set packet. */
    @Volatile var record = ByteArray(RECORD_SIZE)

    /** The image the loader received since its last run command. */
    @Volatile var image = ByteArray(0)
        private set
    private val written = BitSet()

    /** Files in the flash file system, by name. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()
    @Volatile private var openFile: String? = null

    private val loader: Map<Int, UdpHandler> = mapOf(
        CMD_PING to { _ -> loaderPacket(CMD_PING, 0, MTU shl 16 or EXTRA_PARAM, stub.systemName.toByteArray(Charsets.ISO_8859_1) + 0) },
        CMD_RUN to { _ -> synchronized(written) { image = ByteArray(0); written.clear() }; loaderPacket(CMD_RUN, ACK) },
        CMD_FLASH to ::flashBlock,
        CMD_REBOOT to { _ -> reboot(); loaderPacket(CMD_REBOOT, REBOOTING) },
    )

    init {
        stub.udp.handlers[QUERY] = { record }
        stub.udp.handlers[SET] = { packet ->
            if (packet.size >= 4 + RECORD_SIZE) record = packet.copyOfRange(4, 4 + RECORD_SIZE)
            null
        }
        stub.on(FORMAT_FLASH) { req -> files.clear(); req.reply() }
        stub.on(OPEN_WRITE) { req ->
            val name = req.reader().slString() // then the size, twice
            files[name] = ByteArray(0)
            openFile = name
            req.reply()
        }
        stub.on(SEND_CHUNK) { req ->
            openFile?.let { name -> files[name] = files.getValue(name) + req.reader().slBytes() }
            null
        }
        stub.on(REBOOT) { req -> req.reply() }
    }

    /** Builds [record] from the stand-in's name and port, and listens on 444 and the loader's 2000. */
    fun start() {
        val pairs = stub.systemName.takeLast(8).split('-').map { (it.toIntOrNull(16) ?: 0).toByte() }.toByteArray().copyOf(3)
        record = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x7F000001).putInt(0xFF000000.toInt()).putInt(0).putInt(0)
            .put(byteArrayOf(0x00, 0xC0.toByte(), 0x33) + pairs)
            .put(stub.systemName.toByteArray(Charsets.ISO_8859_1).copyOf(28))
            .putInt(stub.port)
            .put(PLATFORM_VERSION.toByteArray(Charsets.ISO_8859_1))
            .array()
        stub.udp.listen(ALT_PORT)
        stub.udp.listen(LOADER_PORT, loader) { it[0].toInt() }
    }

    private fun flashBlock(packet: ByteArray): ByteArray {
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val length = header.getShort(2).toInt() and 0xFFFF
        val offset = header.getInt(4)
        synchronized(written) {
            if (image.size < offset + length) image = image.copyOf(offset + length)
            packet.copyInto(image, offset, 8, 8 + length)
            written.set(offset, offset + length)
        }
        return loaderPacket(CMD_FLASH, ACK, offset)
    }

    private fun reboot() = synchronized(written) {
        val text = String(image, Charsets.ISO_8859_1)
        val at = text.indexOf("POOL: ")
        if (image.isNotEmpty() && written.nextClearBit(0) == image.size && at >= 0) {
            stub.version = text.substring(at).substringBefore('\u0000')
        }
    }

    private fun loaderPacket(command: Int, status: Int, param: Int = 0, body: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(command.toByte()).put(status.toByte()).putShort(0).putInt(param).put(body)
            .array()

    companion object {
        const val ALT_PORT = 444
        const val LOADER_PORT = 2000
        const val QUERY = 4
        const val SET = 7
        const val RECORD_SIZE = 100
        const val PLATFORM_VERSION = "1.0"

        const val CMD_PING = 1
        const val CMD_FLASH = 4
        const val CMD_RUN = 5
        const val CMD_REBOOT = 6
        const val ACK = 6
        const val REBOOTING = 0x0A
        /** The loader's ping param: the mtu in the upper half, 562 (blocks of 512 bytes) in the lower. */
        const val MTU = 1024
        const val EXTRA_PARAM = 562

        const val SEND_CHUNK = 14000
        const val OPEN_WRITE = 14020
        const val FORMAT_FLASH = 14024
        const val REBOOT = 8170
    }
}
