/*
 * Resolves a system name to its gateway by opening a socket, sending one lookup request and
 * reading length-prefixed frames until a gateway response arrives. connectAsync runs one lookup at
 * a time under a mutex. It records its job and socket in atomic references so that closeAsync,
 * called from another coroutine, can cancel the job and close the socket. If the stream ends, the
 * lookup reconnects and resends once. A "not found" answer is asked again once before being
 * returned. After closeAsync, every later lookup fails.
 */
package com.velromex

import co.touchlab.kermit.Logger
import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.default
import com.velromex.messages.Inbound
import com.velromex.messages.OutboundGateway
import com.velromex.messages.SLGateWayData
import com.velromex.messages.SLReceiveGatewayDataMessage
import com.velromex.messages.config.ConnectionMessagesResponse
import com.velromex.smart_buffer.readAvailableByteArray
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves a VelroMex system name to its gateway through the remote login server.
 */
class RemoteLogin internal constructor(
    internal val systemName: String,
    internal val socketConnector: suspend (host: String, port: Int) -> VelroMexSocket,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Uses the default socket opener and the shared IO dispatcher.
     */
    constructor(systemName: String) : this(systemName, ::openVelroMexSocket, velroMexIoDispatcher)

    /**
     * Because only one lookup runs at a time, activeLookup and activeSocket always describe a
     * single lookup.
     */
    private val lookupMutex = Mutex()
    /**
     * Cleared with compareAndSet, so a finished lookup never erases a newer lookup's job.
     */
    private val activeLookup = AtomicReference<Job?>(null)
    /**
     * closeTransport swaps this to null before closing, so each socket is closed at most once even
     * when both the lookup and closeAsync race to close it.
     */
    private val activeSocket = AtomicReference<VelroMexSocket?>(null)
    /**
     * Set once and never reset, so a closed instance stays unusable.
     */
    private val closed = AtomicReference(false)

    suspend fun connectAsync(): SLGateWayData = withContext(ioDispatcher) {
        lookupMutex.withLock {
            coroutineScope {
                // Capturing this scope's job lets closeAsync cancel only the lookup and not the
                // caller's coroutine.
                val lookupJob = currentCoroutineContext().job
                activeLookup.set(lookupJob)
                try {
                    // Checked after taking the lock, so a lookup that was queued behind another
                    // one fails if close happened meanwhile.
                    if (closed.get()) {
                        error("Gateway lookup is closed.")
                    }
                    currentCoroutineContext().ensureActive()

                    var reachedAnyGateway = false
                    var retriedDisconnect = false
                    val request = readAvailableByteArray(OutboundGateway().createSendGatewayMessage(systemName))
                    var transport = connectAndSendLookup(request)

                    while (true) {
                        val frame = readGatewayFrame(transport.input)
                        // A null frame means the stream ended. The first time, the lookup waits
                        // 500 ms, reconnects and resends. The second time, it throws.
                        if (frame == null) {
                            if (retriedDisconnect) {
                                throw IOException("Gateway connection closed before a response was received.")
                            }
                            retriedDisconnect = true
                            closeTransport()
                            delay(500)
                            transport = connectAndSendLookup(request)
                            continue
                        }

                        val inbound = Inbound().apply { readFromBuffer(BufferFactory.default.wrap(frame)) }
                        // Frames of other types are skipped, and the loop reads the next frame on
                        // the same socket.
                        if (inbound.action != ConnectionMessagesResponse.ResponseIDs.GatewayResponse.id) {
                            Logger.w("Ignoring unexpected gateway message type: ${inbound.action}", tag = TAG)
                            continue
                        }

                        val gateway = SLReceiveGatewayDataMessage(BufferFactory.default.wrap(frame)).get()
                        if (gateway.gatewayFound && gateway.ipAddr.isNotBlank()) {
                            return@coroutineScope gateway
                        }

                        // Ask once more before accepting a "not found" answer.
                        if (!reachedAnyGateway) {
                            reachedAnyGateway = true
                            delay(500)
                            transport.output.writeFully(request)
                            continue
                        }

                        // A second unsatisfactory answer is returned as is, so callers must check
                        // gatewayFound themselves.
                        return@coroutineScope gateway
                    }
                } finally {
                    // The nested finally clears activeLookup even if closing the socket throws.
                    try {
                        closeTransport()
                    } finally {
                        activeLookup.compareAndSet(lookupJob, null)
                    }
                }
            }
        }
    }

    /**
     * NonCancellable lets the cleanup and the join finish even if the caller is cancelled. The
     * result is always true.
     */
    suspend fun closeAsync(): Boolean = withContext(NonCancellable) {
        closed.set(true)
        val lookup = activeLookup.get()
        // Cancelling first and then closing the socket unblocks a pending read. join waits for the
        // lookup's own finally block.
        lookup?.cancel()
        try {
            closeTransport()
        } finally {
            lookup?.join()
        }
        true
    }

    internal fun closeTransport(): Unit {
        activeSocket.getAndSet(null)?.close()
    }

    internal suspend fun readGatewayFrame(input: ByteReadChannel): ByteArray? {
        val header = ByteArray(HEADER_SIZE)
        if (!readExactly(input, header)) {
            return null
        }

        // Bytes 4 to 7 hold the payload length in little-endian order. For example, 10 00 00 00
        // gives 16. A high byte of 0x80 or more gives a negative Int.
        val length =
            (header[4].toInt() and 0xFF) or
                ((header[5].toInt() and 0xFF) shl Byte.SIZE_BITS) or
                ((header[6].toInt() and 0xFF) shl (Byte.SIZE_BITS * 2)) or
                ((header[7].toInt() and 0xFF) shl (Byte.SIZE_BITS * 3))
        // The range check rejects a negative length and any frame larger than
        // MAX_GATEWAY_MESSAGE_BYTES including the header.
        if (length !in 0..(MAX_GATEWAY_MESSAGE_BYTES - HEADER_SIZE)) {
            throw IOException("Invalid VelroMex gateway message length.")
        }

        val payload = ByteArray(length)
        if (!readExactly(input, payload)) {
            return null
        }

        // The whole frame is returned because both Inbound and SLReceiveGatewayDataMessage parse
        // from the header onward.
        return header + payload
    }

    private suspend fun readExactly(input: ByteReadChannel, target: ByteArray): Boolean {
        var offset = 0
        while (offset < target.size) {
            currentCoroutineContext().ensureActive()
            // A negative count means the channel ended. A count of 0 yields so that other
            // coroutines can run.
            val read = input.readAvailable(target, offset, target.size - offset)
            when {
                read < 0 -> return false
                read == 0 -> yield()
                else -> offset += read
            }
        }
        return true
    }

    private suspend fun connectAndSendLookup(request: ByteArray): VelroMexSocket {
        closeTransport()
        currentCoroutineContext().ensureActive()
        val socket = socketConnector("gateway-lookup.example", 500)
        // The socket is stored before writing, so closeAsync can close it while the write is in
        // progress.
        activeSocket.set(socket)
        currentCoroutineContext().ensureActive()
        socket.output.writeFully(request)
        return socket
    }

    companion object {
        private const val TAG = "RemoteLogin"
        private const val HEADER_SIZE = 8
        private const val MAX_GATEWAY_MESSAGE_BYTES = 0x80000
    }
}
