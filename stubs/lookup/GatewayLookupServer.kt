// Stand-in for the remote gateway lookup server (a server these machines lack): answers lookup
// frames 18003 with gateway frames 18004 from a table of system names given at its start, on
// 127.0.0.1, encoding its replies with java.nio (stubs/adapter/Wire.kt).
package stubs

import java.io.BufferedInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch

/**
 * Listens on 127.0.0.1:[port] (0 picks a free port; the default is the port the library asks),
 * one thread per client, and answers every lookup on a connection. A lookup carries the system name
 * twice as SL strings; the reply carries gatewayFound, licenseOK (u8 each), the address (SL string),
 * the port (u16), portOpen and relayOn (u8 each). A name in [table] (name → address and port) is
 * found; any other gets gatewayFound = false, an empty address and port 0. Other frames are skipped.
 */
class GatewayLookupServer(val table: Map<String, Pair<String, Int>>, port: Int = DEFAULT_PORT) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    /** Where the stand-in reports lookups; silent by default. */
    @Volatile var log: (String) -> Unit = {}

    val port: Int get() = server.localPort

    fun start(): GatewayLookupServer = apply {
        Thread({ acceptLoop() }, "lookup-stub-accept-$port").apply {
            isDaemon = true
            start()
        }
    }

    override fun close() {
        runCatching { server.close() }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val client = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            Thread({ serve(client) }, "lookup-stub-client-${client.port}").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        try {
            val input = BufferedInputStream(client.getInputStream())
            while (true) {
                val frame = Wire.readFrame(input) ?: break
                if (frame.action != LOOKUP) {
                    log("skipped action ${frame.action}")
                    continue
                }
                val name = frame.reader().slString()
                val entry = table[name]
                log("lookup '$name': ${entry ?: "not found"}")
                val reply = PayloadWriter()
                    .uint8(if (entry != null) 1 else 0)
                    .uint8(if (entry != null) 1 else 0)
                    .slString(entry?.first ?: "")
                    .uint16(entry?.second ?: 0)
                    .uint8(if (entry != null) 1 else 0)
                    .uint8(0)
                client.getOutputStream().write(Wire.encodeFrame(frame.senderId, LOOKUP + 1, reply.toByteArray()))
            }
        } catch (e: Exception) {
            log("${client.remoteSocketAddress}: $e")
        }
    }

    companion object {
        /** The port RemoteLogin connects to. */
        const val DEFAULT_PORT = 500
        const val LOOKUP = 18003
    }
}

/**
 * Runs the stand-in until killed. Arguments: --port N (default 500, 0 = any free), then any number
 * of NAME=ADDRESS:PORT entries. Prints "GatewayLookupServer listening on 127.0.0.1:PORT".
 */
fun main(args: Array<String>) {
    var port = GatewayLookupServer.DEFAULT_PORT
    val table = HashMap<String, Pair<String, Int>>()
    var i = 0
    while (i < args.size) {
        if (args[i] == "--port") {
            port = args[++i].toInt()
        } else {
            val (name, target) = args[i].substringBeforeLast("=") to args[i].substringAfterLast("=")
            require(name != args[i] && ":" in target) { "Usage: --port N NAME=ADDRESS:PORT ..." }
            table[name] = target.substringBeforeLast(":") to target.substringAfterLast(":").toInt()
        }
        i++
    }
    val server = GatewayLookupServer(table, port)
    server.log = { System.err.println("[lookup-stub] $it") }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("GatewayLookupServer listening on 127.0.0.1:${server.port} with ${table.size} name(s)")
    System.out.flush()
    CountDownLatch(1).await()
}
