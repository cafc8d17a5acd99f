// Stand-in for the pool controller's network adapter (a device these machines lack): its UDP side on
// 127.0.0.1, answering the discovery datagram on port 1444 with java.nio-encoded replies.
package stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Answers one datagram; returns the reply to send back to its sender, or null to send nothing. */
typealias UdpHandler = (query: ByteArray) -> ByteArray?

/**
 * The adapter's UDP side, started and closed by [AdapterStub]. Each port [listen]ed on has its own
 * handler table, keyed by what its `key` function reads from a datagram (by default the query's
 * type, int32 little-endian at offset 0); a datagram with no handler is dropped. [start] listens
 * on [DISCOVERY_PORT] with [handlers], where the discovery query (type 1) is answered:
 * ```
 * stub.udp.handlers[4] = { query -> record }            // another query on 1444
 * stub.udp.listen(444)                                  // the same table on another port
 * stub.udp.listen(2000, loaderHandlers) { it[0].toInt() } // own table, keyed by byte 0
 * ```
 * A port that cannot be bound (e.g. already taken) is logged and skipped; the TCP side runs on.
 */
class AdapterUdp(private val stub: AdapterStub) : AutoCloseable {
    /** Handlers of [DISCOVERY_PORT], by query type. */
    val handlers: MutableMap<Int, UdpHandler> = ConcurrentHashMap()
    private val sockets = CopyOnWriteArrayList<DatagramSocket>()

    init {
        handlers[DISCOVERY_QUERY] = { discoveryReply() }
    }

    fun start() = listen(DISCOVERY_PORT)

    /** Binds 127.0.0.1:[port] and answers each datagram there through [table]. */
    fun listen(port: Int, table: Map<Int, UdpHandler> = handlers, key: (ByteArray) -> Int = ::queryType) {
        val socket = try {
            DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        } catch (e: IOException) {
            stub.log("udp $port: not bound ($e)")
            return
        }
        sockets.add(socket)
        Thread({ serve(socket, table, key) }, "adapter-stub-udp-$port").apply {
            isDaemon = true
            start()
        }
        stub.log("udp listening on 127.0.0.1:$port")
    }

    override fun close() {
        sockets.forEach { it.close() }
        sockets.clear()
    }

    private fun serve(socket: DatagramSocket, table: Map<Int, UdpHandler>, key: (ByteArray) -> Int) {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                val query = packet.data.copyOf(packet.length)
                val handler = if (query.size >= 4) table[key(query)] else null
                stub.log("udp ${socket.localPort}: ${query.size} bytes from ${packet.socketAddress}${if (handler == null) ", dropped" else ""}")
                val reply = handler?.invoke(query) ?: continue
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: IOException) {
                if (!socket.isClosed) stub.log("udp ${socket.localPort}: $e")
            } catch (e: RuntimeException) {
                stub.log("udp ${socket.localPort}: handler failed: $e")
            }
        }
    }

    /**
     * 40 bytes, little-endian: type 2, the address 127.0.0.1, the TCP port (u16), the gateway type
     * and subtype (one byte each) and the system name, zero-padded to 28 bytes.
     */
    private fun discoveryReply(): ByteArray {
        val name = stub.systemName.toByteArray(Charsets.ISO_8859_1).copyOf(28)
        return ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(DISCOVERY_REPLY)
            .put(InetAddress.getLoopbackAddress().address)
            .putShort(stub.port.toShort())
            .put(GATEWAY_TYPE.toByte())
            .put(GATEWAY_SUBTYPE.toByte())
            .put(name)
            .array()
    }

    companion object {
        const val DISCOVERY_PORT = 1444
        const val DISCOVERY_QUERY = 1
        const val DISCOVERY_REPLY = 2
        const val GATEWAY_TYPE = 2
        const val GATEWAY_SUBTYPE = 12

        /** The query's type: int32 little-endian at offset 0. */
        fun queryType(query: ByteArray): Int = ByteBuffer.wrap(query).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    }
}
