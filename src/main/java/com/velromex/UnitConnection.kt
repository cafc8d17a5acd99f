/*
 * Runs request/response exchanges with a unit over a socket. Each exchange registers one-shot
 * event listeners, sends a message, then keeps reading socket responses until a listener completes
 * the waiting continuation. Pings wait for a "pong" event. Actions resume with a "hlAction-N"
 * reply or fail on "unknownCommand" or "badParameter". A writer loop sends a session's queued byte
 * arrays one at a time under a mutex.
 */
package com.velromex

import co.touchlab.kermit.Logger
import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.PlatformBuffer
import com.ditchoom.buffer.default
import com.velromex.data.Controller
import com.velromex.firmware.HlBrickConfigProtocol
import com.velromex.messages.BodyCommands
import com.velromex.messages.ChemCommands
import com.velromex.messages.ChlorCommands
import com.velromex.messages.CircuitCommands
import com.velromex.messages.ConnectionCommands
import com.velromex.messages.EquipmentCommands
import com.velromex.messages.Inbound
import com.velromex.messages.Outbound
import com.velromex.messages.PumpCommands
import com.velromex.messages.SLMessage
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.ScheduleCommands
import com.velromex.messages.UserCommands
import com.velromex.messages.config.SLVersionData
import com.velromex.modules.Equipment
import com.velromex.smart_buffer.readAvailableByteArray
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

open class UnitConnection(id: Int = Random.nextInt(32767, 65535)) : Client() {

    companion object {
        private const val TAG = "UnitConnection"

        /** Set by the equipment configuration decoder; the loaders read them. */
        var controllerType = 0
        var expansionsCount = 0
    }

    var controllerId = 0
    var senderId = 0
    var clientId = id
    var hasAddedClient = false

    private var name = ""
    private var addr = ""
    private var port = 80
    private var password = ""
    private var netTimeoutMs = 10_000L

    val controller = Controller(
        CircuitCommands(this), ConnectionCommands(this), EquipmentCommands(this), ChlorCommands(this),
        ChemCommands(this), ScheduleCommands(this), PumpCommands(this), BodyCommands(this), UserCommands(this)
    )

    /** The Equipment module; its constructor is internal, so the connection hands it on. */
    val equipment = Equipment(this)

    val scope = CoroutineScope(SupervisorJob() + velroMexIoDispatcher)

    internal class Session(val socket: VelroMexSocket, val writes: Channel<ByteArray>, val job: Job)

    @Volatile
    private var currentSession: Session? = null
    private val sessionMutex = Mutex()
    private val readMutex = Mutex()
    private var socketBuffer = ByteArray(0)

    private val writeMutex = Mutex()

    fun init(name: String, addr: String, port: Int, password: String, netTimeoutMs: Long = 10_000L) {
        this.name = name
        this.addr = addr
        this.port = port
        this.password = password
        this.netTimeoutMs = netTimeoutMs
    }

    /**
     * Opens the socket, starts the session's writer, then runs the challenge and login and adds
     * this client. A failed login ends in VelroMexAuthenticationException.
     */
    suspend fun connectAsync(timeoutMs: Long? = null): Boolean {
        Logger.i("connecting to $name at $addr:$port", tag = TAG)
        sessionMutex.withLock {
            closeSessionLocked(this, currentSession)
            val socket = withTimeout(timeoutMs ?: netTimeoutMs) { VelroMexSocketOpener(addr, port) }
            val writes = Channel<ByteArray>(Channel.UNLIMITED)
            lateinit var session: Session
            session = Session(socket, writes, scope.launch(start = CoroutineStart.LAZY) { startWriter(session) })
            currentSession = session
            session.job.start()
        }
        try {
            handleSuspendErrors<Boolean>(timeoutMs) { cont -> connectChallenge(this@UnitConnection, cont) }
            addClientAsync(timeoutMs)
        } catch (e: Throwable) {
            closeSession()
            throw e
        }
        return true
    }

    /** Tries to connect up to [retries] + 1 times, each attempt bounded by [timeoutMs]. */
    suspend fun connectWithRetryAsync(retries: Int, timeoutMs: Long): Boolean {
        var attempt = 0
        while (true) {
            try {
                return connectAsync(timeoutMs)
            } catch (e: VelroMexAuthenticationException) {
                throw e
            } catch (e: Exception) {
                if (attempt++ >= retries) throw e
                Logger.w("connect attempt $attempt failed: ${e.message}", tag = TAG)
            }
        }
    }

    internal fun loginAsync(challengeString: String, cont: CancellableContinuation<Boolean>): () -> Unit {
        val loggedIn: (Any?) -> Unit = { if (cont.isActive) cont.resume(true) }
        val loginFailed: (Any?) -> Unit = {
            if (cont.isActive) cont.resumeWithException(VelroMexAuthenticationException())
        }
        once("loggedIn", loggedIn)
        once("loginFailed", loginFailed)
        val encodedPassword = if (password.isBlank()) null else HLEncoder(password).getEncryptedPassword(challengeString)
        toLogEmit(controller.connection.sendLoginMessage(encodedPassword), "out")
        return {
            removeListener("loggedIn", loggedIn)
            removeListener("loginFailed", loginFailed)
        }
    }

    private suspend fun addClientAsync(timeoutMs: Long?) {
        handleSuspendErrors<Any?>(timeoutMs) { cont ->
            once("addClient") { if (cont.isActive) cont.resume(it) }
            toLogEmit(controller.connection.sendAddClientMessage(), "out")
            while (cont.isActive) waitToReadSocketResponse()
        }
        hasAddedClient = true
    }

    /** Removes this client from the unit, when it was added, and tears the session down. */
    suspend fun closeAsync() {
        try {
            if (hasAddedClient && currentSession != null) {
                handleSuspendErrors<Any?> { cont ->
                    once("removeClient") { if (cont.isActive) cont.resume(it) }
                    toLogEmit(controller.connection.sendRemoveClientMessage(), "out")
                    while (cont.isActive) waitToReadSocketResponse()
                }
            }
        } finally {
            closeSession()
        }
    }

    private suspend fun closeSession() = withContext(NonCancellable) {
        sessionMutex.withLock {
            closeSessionLocked(this@UnitConnection, currentSession)
            currentSession = null
        }
    }

    suspend fun getVersionAsync(senderId: Int? = null): SLVersionData = handleSuspendErrors { cont ->
        once("version") { if (cont.isActive) cont.resume(it as SLVersionData) }
        toLogEmit(controller.connection.sendVersionMessage(senderId), "out")
        while (cont.isActive) waitToReadSocketResponse()
    }

    suspend fun ping(senderId: Int? = null): SLSimpleBoolData =
        handleSuspendErrors { cont -> pingServerAsync(senderId, cont) }

    /**
     * Sends [action] with the payload [payload] writes and waits for the reply action + 1. An
     * action the adapter rejects fails with "Adapter rejected command N".
     */
    suspend fun sendActionAndWait(action: Int, timeoutMs: Long? = null, payload: Outbound.() -> Unit = {}): Inbound {
        val reply = Ref.ObjectRef<(Any?) -> Unit>()
        val rejected = Ref.ObjectRef<(Any?) -> Unit>()
        try {
            return handleSuspendErrors(timeoutMs) { cont ->
                sendActionAndWait(cont, reply, rejected, action + 1, action, payload)
            }
        } finally {
            reply.element?.let { removeListener("hlAction-${action + 1}", it) }
            rejected.element?.let {
                removeListener("unknownCommand", it)
                removeListener("badParameter", it)
            }
        }
    }

    /** Sends [action] with the payload [payload] writes, without waiting for a reply. */
    fun sendAction(action: Int, payload: Outbound.() -> Unit = {}) {
        val msg = ActionOutbound().apply {
            this.action = action
            createBaseMessage(senderId)
            payload(this)
        }
        this.write(msg.toBuffer())
    }

    /**
     * Runs [block] in a worker on [scope] and suspends until it resumes its continuation, for at
     * most [timeoutMs] (init's netTimeoutMs when null). The worker is cancelled when done.
     */
    suspend fun <T> handleSuspendErrors(
        timeoutMs: Long? = null,
        block: suspend CancellableContinuation<T>.(CancellableContinuation<T>) -> Unit
    ): T {
        val worker = Ref.ObjectRef<Job?>()
        try {
            return withTimeout(timeoutMs ?: netTimeoutMs) {
                @Suppress("UNCHECKED_CAST")
                awaitWorkerReply(scope, worker) { cont ->
                    val typed = cont as CancellableContinuation<T>
                    typed.block(typed)
                } as T
            }
        } finally {
            withContext(NonCancellable) { cancelWorker(worker) }
        }
    }

    /**
     * Reads what the socket has, then decodes every whole frame and emits its event. Only one
     * reader runs at a time; a caller that finds another reading waits for that read and returns,
     * so it can check whether the read completed its request.
     */
    suspend fun waitToReadSocketResponse() {
        if (!readMutex.tryLock()) {
            readMutex.withLock { }
            return
        }
        try {
            val session = requireCurrentSession()
            val chunk = ByteArray(4096)
            val count = session.socket.input.readAvailable(chunk)
            if (count < 0) throw IOException("The unit closed the connection")
            socketBuffer += chunk.copyOf(count)
            while (socketBuffer.size >= 8) {
                val frameLength = 8 + HlBrickConfigProtocol.readInt32LE(socketBuffer, 4)
                if (socketBuffer.size < frameLength) break
                val frame = socketBuffer.copyOf(frameLength)
                socketBuffer = socketBuffer.copyOfRange(frameLength, socketBuffer.size)
                dispatchFrame(frame)
            }
        } finally {
            readMutex.unlock()
        }
    }

    private fun dispatchFrame(frame: ByteArray) {
        val msg = Inbound().apply { readFromBuffer(BufferFactory.default.wrap(frame)) }
        toLogEmit(msg, "in")
        UnitEvents.decode(msg)?.let { (event, data) -> emit(event, data) }
        emit("hlAction-${msg.action}", Inbound().apply { readFromBuffer(BufferFactory.default.wrap(frame)) })
    }

    internal fun resetSocketBuffer() {
        socketBuffer = ByteArray(0)
    }

    /** Queues the bytes on the current session's writer; it doesn't suspend. */
    fun write(buffer: PlatformBuffer) {
        val bytes = buffer.readAvailableByteArray()
        requireCurrentSession().writes.trySend(bytes).getOrThrow()
    }

    internal fun requireCurrentSession(session: Session? = null): Session {
        val current = currentSession ?: throw IOException("Not connected")
        if (session != null && session !== current) throw ConnectionSessionChangedException()
        return current
    }

    /** A writer that failed with an IOException tears its session down and connects again. */
    private fun reconnectAsync(session: Session) {
        scope.launch {
            sessionMutex.withLock {
                if (currentSession !== session) return@launch
                closeSessionLocked(this@UnitConnection, session)
                currentSession = null
            }
            Logger.w("reconnecting to $addr:$port", tag = TAG)
            runCatching { connectAsync() }.onFailure { Logger.e("reconnect failed: ${it.message}", tag = TAG) }
        }
    }

    fun toLogEmit(msg: SLMessage, direction: String) {
        Logger.d("[$direction] action ${msg.action} sender ${msg.senderId}", tag = TAG)
        emit("loggedMessage", msg)
    }

    private suspend fun pingServerAsync(senderId: Int?, cont: CancellableContinuation<SLSimpleBoolData>) {
        Logger.i("[$senderId] pinging server", tag = TAG)

        // Checking isActive keeps a late or repeated pong from resuming the continuation a second
        // time, since a second resume throws.
        val pongListener = {pong: Any? ->
            if(cont.isActive) {
                Logger.i("received pong event", tag = TAG)
                cont.resume(pong as SLSimpleBoolData)
            }
        }

        once("pong", pongListener)
        val msg = controller.connection.sendPingMessage(senderId)
        this.toLogEmit(msg, "out")
        // Keep reading socket responses until the pong listener completes the continuation
        while(!cont.isCompleted) {
            waitToReadSocketResponse()
        }
    }

    class ActionOutbound : Outbound()
    class ActionAndWaitOutbound : Outbound()

    private suspend fun sendActionAndWait(
        cont: CancellableContinuation<Inbound>, reply: Ref.ObjectRef<(Any?) -> Unit>,
        rejected: Ref.ObjectRef<(Any?) -> Unit>, expectedAction: Int, requestAction: Int,
        writePayload: (Outbound.() -> Unit)
    ) {
        /**
         * Both listeners are stored in the caller's Ref holders, so they are reachable outside
         * this method after it returns.
         */
        val listener: (Any?) -> Unit = {
            if(cont.isActive) {
                cont.resume(it as Inbound)
            }
        }
        val rejection: (Any?) -> Unit = {
            if(cont.isActive) {
                cont.resumeWithException(IllegalStateException("Adapter rejected command $requestAction"))
            }
        }
        reply.element = listener
        rejected.element = rejection

        /**
         * Listeners are registered before the write, so a reply that arrives quickly is still
         * caught.
         */
        once("hlAction-$expectedAction", listener)
        once("unknownCommand", rejection)
        once("badParameter", rejection)

        val msg = ActionAndWaitOutbound().apply {
            action = requestAction
            createBaseMessage(senderId)
            writePayload(this)
        }
        this.write(msg.toBuffer())
        /**
         * The loop ends once the reply or a rejection resumes the continuation, or once it is
         * cancelled.
         */
        while(cont.isActive) {
            waitToReadSocketResponse()
        }
    }

    val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(exception.message.toString(), tag = "CoroutineExceptionHandler")
    }

    private suspend fun startWriter(session: Session) {
        try {
            try {
                for (bytes in session.writes) {
                    // The lock lets only one write run at a time. The session check runs inside
                    // it, so bytes are never written after the session is replaced.
                    writeMutex.withLock {
                        requireCurrentSession(session)
                        session.socket.output.writeFully(bytes)
                        emit("bytesWritten", bytes.size)
                    }
                }
            } catch (ex: IOException) {
                // An IOException starts a reconnect and is then rethrown.
                reconnectAsync(session)
                throw ex
            }
        } finally {
            // This runs on both normal and failed exits, so the write channel always ends up
            // cancelled.
            session.writes.cancel()
        }
    }
}
