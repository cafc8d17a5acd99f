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
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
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
                    val request = OutboundGateway().createSendGatewayMessage(systemName).readAvailableByteArray()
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
                    // Not reached: every pass of the loop above returns, throws or continues.
                    error("Gateway lookup loop ended.")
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

    internal fun closeTransport() {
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

/*
 * Looks up a VelroMex gateway by system name and retries lookups that fail. The two public
 * overloads turn their arguments into a list of per-attempt timeouts and pass it to an internal
 * loop. For each attempt, that loop builds a fresh RemoteLogin, runs connectAsync under the
 * attempt's timeout, reports the outcome through the optional callback and closes the lookup. A
 * failure is retried only while attempts remain and shouldRetryGatewayLookup judges it transient.
 * Otherwise the error is rethrown to the caller.
 */
suspend fun findGatewayWithRetry(
    systemName: String,
    maxAttempts: Int = 3,
    retryDelayMs: Long = 500L,
    timeoutMs: Long = 10_000L,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)? = null,
): SLGateWayData {
    require(maxAttempts > 0) { "maxAttempts must be greater than 0." }

    return findGatewayWithRetry(
        systemName = systemName,
        attemptTimeoutsMs = List(maxAttempts) { timeoutMs },
        retryDelayMs = retryDelayMs,
        onAttemptResult = onAttemptResult,
    )
}

suspend fun findGatewayWithRetry(
    systemName: String,
    attemptTimeoutsMs: List<Long>,
    retryDelayMs: Long = 500L,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)? = null,
): SLGateWayData {
    return findGatewayWithRetry(
        systemName = systemName,
        attemptTimeoutsMs = attemptTimeoutsMs,
        retryDelayMs = retryDelayMs,
        onAttemptResult = onAttemptResult,
        createLookup = ::RemoteLogin,
    )
}

internal suspend fun findGatewayWithRetry(
    systemName: String,
    attemptTimeoutsMs: List<Long>,
    retryDelayMs: Long,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)?,
    createLookup: (String) -> RemoteLogin,
): SLGateWayData {
    require(attemptTimeoutsMs.isNotEmpty()) { "attemptTimeoutsMs must not be empty." }
    // A timeout of zero or less would make withTimeout fail before connectAsync ever runs, so such
    // values are rejected up front.
    require(attemptTimeoutsMs.all { it > 0L }) { "All attempt timeouts must be greater than 0." }
    require(retryDelayMs >= 0L) { "retryDelayMs must not be negative." }

    val maxAttempts = attemptTimeoutsMs.size
    var lastError: Exception? = null

    attemptTimeoutsMs.forEachIndexed { attemptIndex, timeoutMs ->
        currentCoroutineContext().ensureActive()
        val attemptStart = TimeSource.Monotonic.markNow()
        // A new lookup is made for each attempt, so no connection state carries over from a failed
        // one.
        val lookup = createLookup(systemName)

        try {
            val result = withTimeout(timeoutMs) {
                lookup.connectAsync()
            }

            onAttemptResult?.invoke(
                GatewayLookupAttemptResult(
                    attempt = attemptIndex + 1,
                    maxAttempts = maxAttempts,
                    durationMs = attemptStart.elapsedNow().inWholeMilliseconds,
                    success = true,
                    willRetry = false,
                    gatewayFound = result.gatewayFound,
                    ipAddress = result.ipAddr,
                    port = result.port,
                ),
            )

            return result
        } catch (error: Exception) {
            // When withTimeout expires it does not cancel the caller's context. This check
            // therefore throws only when the caller itself was cancelled, and that cancellation
            // takes priority over the attempt's error.
            currentCoroutineContext().ensureActive()
            // Real cancellation propagates; only timeouts count as failed attempts.
            if (error is CancellationException && error !is TimeoutCancellationException) {
                throw error
            }

            lastError = error
            // With three timeouts, index 2 gives 2 < 2 = false, so the last failure is reported
            // with willRetry = false and rethrown.
            val hasMoreAttempts = attemptIndex < maxAttempts - 1
            val shouldRetry = hasMoreAttempts && shouldRetryGatewayLookup(error)

            onAttemptResult?.invoke(
                GatewayLookupAttemptResult(
                    attempt = attemptIndex + 1,
                    maxAttempts = maxAttempts,
                    durationMs = attemptStart.elapsedNow().inWholeMilliseconds,
                    success = false,
                    willRetry = shouldRetry,
                    error = error,
                ),
            )

            if (!shouldRetry) {
                throw error
            }

            Logger.w(
                "Retrying VelroMex gateway lookup after transient failure (${error::class.simpleName}).",
                tag = "RemoteLogin",
            )
            // This wait runs before the finally block, so the failed lookup is closed only after
            // the delay.
            delay(retryDelayMs)
        } finally {
            // Close failures are swallowed so they never replace the returned result or the error
            // being thrown.
            runCatching { lookup.closeAsync() }
        }
    }

    throw lastError ?: IllegalStateException("VelroMex gateway lookup failed without an error.")
}

private fun shouldRetryGatewayLookup(error: Throwable): Boolean =
    when {
        // Attempt timeouts and I/O errors always count as transient. Any other error is retried
        // only if its message contains one of the listed fragments, ignoring case, and an error
        // with no message is never retried.
        error is TimeoutCancellationException -> true
        error is IOException -> true
        else -> {
            val message = error.message ?: return false
            listOf(
                "timed out",
                "broken pipe",
                "connection reset",
                "closed before a response",
            ).any { fragment ->
                message.contains(fragment, ignoreCase = true)
            }
        }
    }
