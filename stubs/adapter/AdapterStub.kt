// Stand-in for the pool controller's network adapter (a device these machines lack): the TCP unit
// protocol on 127.0.0.1, plain and stateful, encoding its replies with java.nio on its own.
package stubs

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.BufferUnderflowException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Handles one request; returns the reply to send, or null to send nothing. */
typealias AdapterHandler = (AdapterStub.Request) -> AdapterStub.Reply?

/**
 * Stand-in adapter, TCP side. Listens on 127.0.0.1:[port] (0 picks a free port), one thread per
 * client. Each session must start with the raw text [Wire.CONNECT_TEXT] (otherwise it is closed),
 * then frames follow.
 *
 * Actions are dispatched through [handlers], keyed by the REQUEST action (reply id − 1):
 * ```
 * stub.handlers[12532] = { req -> req.reply(PayloadWriter().int32(7).toByteArray()) }
 * stub.on(12532) { req -> AdapterStub.Reply(12533, bytes) }   // the same, chaining
 * ```
 * A handler gets a [Request] and returns the [Reply] to send (sender id echoed unless set) or
 * null to send nothing; it may send extra frames first with `req.session.send(...)` (e.g. a
 * "pending" frame before the data), and [broadcast] pushes an unsolicited frame to every
 * logged-in session. Built in:
 * challenge 14 → 15, login 27 → 28 / 13, ping 16 → 17, version 8120 → 8121, add client
 * 12522 → 12523, remove client 12524 → 12525; they may be replaced in [handlers] like any other.
 *
 * Rules applied around the handlers:
 * - an action with no handler → UnknownCommand 30, empty payload;
 * - before a successful login, an action not in [preLoginActions] (challenge, login, ping,
 *   version) → LoginFailure 13, its handler is not called;
 * - a handler that throws (e.g. a payload too short, BufferUnderflowException) → BadParameter 31,
 *   and the exception goes to [log].
 * A failed login leaves the session open and not logged in.
 *
 * Login check: the expected 16 bytes are AES/ECB/NoPadding of [challenge] (zero-padded to 16 bytes)
 * under [password] zero-padded to 16 bytes (to 32 if it is 17..32 bytes long); the received array
 * must be at least 16 bytes and its first 16 must match. An empty [password] accepts any login.
 */
class AdapterStub(
    val password: String = "",
    val systemName: String = DEFAULT_NAME,
    port: Int = 0,
    @Volatile var version: String = DEFAULT_VERSION,
    val challenge: String = randomChallenge(),
) : AutoCloseable {
    private val requestedPort = port
    @Volatile private var server: ServerSocket? = null
    private val liveSessions: MutableSet<Session> = ConcurrentHashMap.newKeySet()
    private val clientIdSet: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    init {
        require(challenge.toByteArray(Charsets.ISO_8859_1).size <= 16) { "Challenge must fit one AES block" }
        require(password.toByteArray(Charsets.ISO_8859_1).size <= 32) { "Password longer than 32 bytes" }
    }

    /** The unit's state that requests change and later reads return. */
    val state = AdapterState()

    /** Request action → handler. Thread-safe; may be changed while running. */
    val handlers: MutableMap<Int, AdapterHandler> = ConcurrentHashMap()

    /** Request actions answered before login; the others get LoginFailure 13 until then. */
    val preLoginActions: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>().apply {
        addAll(listOf(AdapterActions.CHALLENGE, AdapterActions.LOGIN, AdapterActions.PING, AdapterActions.VERSION))
    }

    /** The UDP side (discovery on 1444), started and closed with the TCP side. */
    val udp = AdapterUdp(this)

    /** The firmware side: network record on UDP 1444/444, loader on UDP 2000, flash file actions. */
    val firmware = AdapterFirmware(this)

    /** Where the stand-in reports sessions, failures and handler errors; silent by default. */
    @Volatile var log: (String) -> Unit = {}

    /** Client ids added (12522) and not removed (12524), a snapshot. */
    val clientIds: Set<Int> get() = clientIdSet.toSet()

    /** Open sessions, a snapshot. */
    val sessions: List<Session> get() = liveSessions.toList()

    /** The bound TCP port; only valid after [start]. */
    val port: Int get() = checkNotNull(server) { "AdapterStub not started" }.localPort

    init {
        on(AdapterActions.CHALLENGE) { Reply(AdapterActions.CHALLENGE_REPLY, PayloadWriter().slString(challenge).toByteArray()) }
        on(AdapterActions.LOGIN, ::login)
        on(AdapterActions.PING) { Reply(AdapterActions.PING_REPLY) }
        on(AdapterActions.VERSION) { Reply(AdapterActions.VERSION_REPLY, PayloadWriter().slString(version).toByteArray()) }
        on(AdapterActions.ADD_CLIENT) { req ->
            val r = req.reader()
            r.int32() // controller id
            clientIdSet.add(r.int32())
            Reply(AdapterActions.ADD_CLIENT_REPLY)
        }
        on(AdapterActions.REMOVE_CLIENT) { req ->
            val r = req.reader()
            r.int32() // controller id
            clientIdSet.remove(r.int32())
            Reply(AdapterActions.REMOVE_CLIENT_REPLY)
        }
        installControlHandlers()
        installEquipmentHandlers()
    }

    /** Registers [handler] for request [action], replacing any earlier one. */
    fun on(action: Int, handler: AdapterHandler): AdapterStub = apply { handlers[action] = handler }

    /** The 16 bytes a correct login carries for this stand-in's password and challenge. */
    fun expectedLoginBytes(): ByteArray = encryptChallenge(password, challenge)

    fun start(): AdapterStub {
        check(server == null) { "AdapterStub already started" }
        val socket = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
        server = socket
        Thread({ acceptLoop(socket) }, "adapter-stub-accept-${socket.localPort}").apply {
            isDaemon = true
            start()
        }
        log("listening on 127.0.0.1:${socket.localPort}")
        udp.start()
        firmware.start()
        return this
    }

    /** Sends a frame (sender id 0) to every logged-in session. */
    fun broadcast(action: Int, payload: ByteArray = ByteArray(0)) {
        liveSessions.filter { it.loggedIn }.forEach { s ->
            try {
                s.send(action, payload)
            } catch (e: IOException) {
                log("broadcast to ${s.remote} failed: $e")
            }
        }
    }

    override fun close() {
        server?.let { runCatching { it.close() } }
        udp.close()
        liveSessions.toList().forEach { it.close() }
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: IOException) {
                break
            }
            val session = Session(client)
            liveSessions.add(session)
            Thread({ session.run() }, "adapter-stub-client-${client.port}").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun login(req: Request): Reply {
        val r = req.reader()
        r.int32() // 348
        r.int32() // schema version
        val clientName = r.slString()
        val received = r.slBytes()
        r.int32() // process id
        val ok = password.isEmpty() || (received.size >= 16 &&
            received.copyOf(16).contentEquals(expectedLoginBytes()))
        log("login from '$clientName' (${received.size} bytes): ${if (ok) "accepted" else "refused"}")
        req.session.loggedIn = ok
        return Reply(if (ok) AdapterActions.LOGIN_REPLY else AdapterActions.LOGIN_FAILURE)
    }

    private fun dispatch(session: Session, frame: Frame): Reply? {
        if (!session.loggedIn && frame.action !in preLoginActions) return Reply(AdapterActions.LOGIN_FAILURE)
        val handler = handlers[frame.action] ?: return Reply(AdapterActions.UNKNOWN_COMMAND)
        return try {
            handler(Request(session, frame))
        } catch (e: BufferUnderflowException) {
            log("action ${frame.action}: payload too short (${frame.payload.size} bytes)")
            Reply(AdapterActions.BAD_PARAMETER)
        } catch (e: Exception) {
            log("action ${frame.action}: handler failed: $e")
            Reply(AdapterActions.BAD_PARAMETER)
        }
    }

    /** A request frame as received on [session]. */
    class Request(val session: Session, val frame: Frame) {
        val senderId: Int get() = frame.senderId
        val action: Int get() = frame.action
        val payload: ByteArray get() = frame.payload

        fun reader(): PayloadReader = frame.reader()

        /** The usual reply: action + 1, echoing the sender id. */
        fun reply(payload: ByteArray = ByteArray(0)): Reply = Reply(action + 1, payload)
    }

    /** A reply frame; a null [senderId] echoes the request's sender id. */
    class Reply(val action: Int, val payload: ByteArray = ByteArray(0), val senderId: Int? = null)

    /** One client connection. */
    inner class Session internal constructor(private val socket: Socket) {
        @Volatile var loggedIn: Boolean = false
        val remote: String = "${socket.inetAddress.hostAddress}:${socket.port}"
        private val out = socket.getOutputStream()

        /** Writes one frame to this client. */
        fun send(action: Int, payload: ByteArray = ByteArray(0), senderId: Int = 0) {
            val bytes = Wire.encodeFrame(senderId, action, payload)
            synchronized(out) {
                out.write(bytes)
                out.flush()
            }
        }

        fun close() {
            runCatching { socket.close() }
            liveSessions.remove(this)
        }

        internal fun run() {
            try {
                val input = BufferedInputStream(socket.getInputStream())
                val hello = String(Wire.readExactly(input, Wire.CONNECT_TEXT.length), Charsets.ISO_8859_1)
                if (hello != Wire.CONNECT_TEXT) {
                    log("$remote: bad opening text ${hello.replace("\r", "\\r").replace("\n", "\\n")}")
                    return
                }
                while (true) {
                    val frame = Wire.readFrame(input) ?: break
                    val reply = dispatch(this, frame) ?: continue
                    send(reply.action, reply.payload, reply.senderId ?: frame.senderId)
                }
            } catch (e: EOFException) {
                log("$remote: stream cut: ${e.message}")
            } catch (e: IOException) {
                if (!socket.isClosed) log("$remote: $e")
            } catch (e: IllegalArgumentException) {
                log("$remote: ${e.message}")
            } finally {
                close()
            }
        }
    }

    companion object {
        /** Default system name, the form a local adapter announces. */
        const val DEFAULT_NAME = "Pentair: 5A-C3-1E"

        /** The word before ": " in [DEFAULT_NAME]. */
        val NAME_PREFIX: String = DEFAULT_NAME.substringBefore(": ")

        /** A system name with the adapter's prefix and the three given bytes, e.g. for several stand-ins. */
        fun nameFor(b1: Int, b2: Int, b3: Int): String =
            "%s: %02X-%02X-%02X".format(NAME_PREFIX, b1 and 0xFF, b2 and 0xFF, b3 and 0xFF)

        /** A supported adapter version below the update target. */
        const val DEFAULT_VERSION = "POOL: 5.2 Build 736.0 Rel"

        /** Twelve upper-case hex digits, MAC-like. */
        fun randomChallenge(): String {
            val bytes = ByteArray(6).also { SecureRandom().nextBytes(it) }
            return bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        }

        /** AES/ECB/NoPadding of [challenge] zero-padded to 16 bytes, keyed by [password] zero-padded. */
        fun encryptChallenge(password: String, challenge: String): ByteArray {
            val pw = password.toByteArray(Charsets.ISO_8859_1)
            val key = pw.copyOf(if (pw.size <= 16) 16 else 32)
            val block = challenge.toByteArray(Charsets.ISO_8859_1).copyOf(16)
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(block)
        }
    }
}

/**
 * Runs a stand-in until killed. Arguments: --password P, --port N (0 = any free), --name S,
 * --version S. Prints "AdapterStub listening on 127.0.0.1:PORT" once bound; logs to stderr.
 */
fun main(args: Array<String>) {
    val opts = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val key = args[i]
        require(key in setOf("--password", "--port", "--name", "--version")) {
            "Unknown argument '$key'. Usage: --password P --port N --name S --version S"
        }
        require(i + 1 < args.size) { "Missing value for $key" }
        opts[key] = args[i + 1]
        i += 2
    }
    val stub = AdapterStub(
        password = opts["--password"] ?: "",
        systemName = opts["--name"] ?: AdapterStub.DEFAULT_NAME,
        port = opts["--port"]?.toInt() ?: 0,
        version = opts["--version"] ?: AdapterStub.DEFAULT_VERSION,
    )
    stub.log = { System.err.println("[adapter-stub] $it") }
    stub.start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println("AdapterStub listening on 127.0.0.1:${stub.port} name='${stub.systemName}' version='${stub.version}'")
    System.out.flush()
    CountDownLatch(1).await()
}
