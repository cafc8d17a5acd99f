/*
 * Runs request/response exchanges with a unit over a socket. Each exchange registers one-shot
 * event listeners, sends a message, then keeps reading socket responses until a listener completes
 * the waiting continuation. Pings wait for a "pong" event. Actions resume with a "hlAction-N"
 * reply or fail on "unknownCommand" or "badParameter". A writer loop sends a session's queued byte
 * arrays one at a time under a mutex.
 */
package com.velromex

import co.touchlab.kermit.Logger
import com.velromex.messages.Inbound
import com.velromex.messages.Outbound
import com.velromex.messages.SLSimpleBoolData
import io.ktor.utils.io.writeFully
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class UnitConnection(val controller: Controller, id: Int) : Client() {

    private val writeMutex = Mutex()

    private suspend fun pingServerAsync(senderId: Int?, cont: CancellableContinuation<SLSimpleBoolData>) {
        Logger.i("[$senderId] pinging server", tag = "UnitConnection")

        // Checking isActive keeps a late or repeated pong from resuming the continuation a second
        // time, since a second resume throws.
        val pongListener = {pong: Any? ->
            if(cont.isActive) {
                Logger.i("received pong event", tag = "UnitConnection")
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
        cont: CancellableContinuation<Inbound>, reply: Ref.ObjectRef<(Any) -> Unit>,
        rejected: Ref.ObjectRef<(Any) -> Unit>, expectedAction: Int, requestAction: Int,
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
            setAction(requestAction)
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
