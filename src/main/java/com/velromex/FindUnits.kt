/*
 * Binds a broadcast-enabled UDP socket and wraps it in a handle that sends a fixed eight-byte
 * datagram to the limited broadcast address and returns incoming datagrams. The selector manager
 * lives exactly as long as the socket, so closing the handle releases both.
 */
package com.velromex

import co.touchlab.kermit.Logger
import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.Default
import com.velromex.data.LocalUnit
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.bits.reverseByteOrder
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readFully
import io.ktor.utils.io.core.remaining
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Where discovery and the network record are broadcast; the velromex.broadcastAddress setting. */
internal val broadcastAddress: String = System.getProperty("velromex.broadcastAddress", "255.255.255.255")

/**
 * Opens a broadcast-enabled UDP socket for discovery. Closing the returned handle
 * closes both the socket and its selector; on failure the selector is closed here.
 */

internal suspend fun openVelroMexDiscoverySocket(): VelroMexDiscoverySocket {
    val selectorManager = SelectorManager(velroMexIoDispatcher)
    try {
        val boundSocket = aSocket(selectorManager).udp().bind {
            broadcast = true
        }
        return object : VelroMexDiscoverySocket {
            override suspend fun broadcast() {
                boundSocket.send(
                    Datagram(
                        ByteReadPacket(byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0)),
                        InetSocketAddress(
                            hostname = broadcastAddress,
                            port = 1444
                        )
                    )
                )
            }

            override suspend fun receive(): Datagram = boundSocket.receive()

            override fun close() {
                try {
                    boundSocket.close()
                } finally {
                    // Runs even if closing the socket throws, so the selector is never left open.
                    selectorManager.close()
                }
            }
        }
    } catch (t: Throwable) {
        // No handle exists yet for the caller to close, so the selector is released here before
        // rethrowing.
        selectorManager.close()
        throw t
    }
}

/*
 * Discovers VelroMex units on the local network by broadcasting over a discovery socket and
 * collecting the replies that decode as adapters. `searchAsync` runs one search at a time under a
 * mutex: it binds a socket, starts a receiver coroutine, sends the broadcasts at a fixed interval,
 * and then returns the distinct units it found. `search` starts the same search without waiting
 * for it and allows only one such run at a time. `close` marks the finder closed, cancels whatever
 * search is running, and closes the socket that is shared through `activeSocket`.
 */
@Suppress("TooManyFunctions")
class FindUnits internal constructor(
    internal val bindSocket: suspend () -> VelroMexDiscoverySocket,
    private val ioDispatcher: CoroutineDispatcher,
) {
    companion object {
        private const val TAG = "FindUnits"

        /**
         * Default active-search timeout in milliseconds when `searchAsync` is called without args.
         */
        const val DEFAULT_SEARCH_TIMEOUT_MS = 5500L

        /**
         * Number of UDP broadcasts sent per default active search.
         */
        const val DEFAULT_SEARCH_BROADCASTS = 5

        /**
         * Delay between broadcasts in milliseconds for default active search.
         */
        const val DEFAULT_SEARCH_INTERVAL_MS = 1000L

        /**
         * Conservative reconnect timeout in milliseconds.
         */
        const val RECONNECT_SEARCH_TIMEOUT_MS = 2200L

        /**
         * Conservative reconnect broadcast count.
         */
        const val RECONNECT_SEARCH_BROADCASTS = 2

        /**
         * Conservative reconnect inter-broadcast interval in milliseconds.
         */
        const val RECONNECT_SEARCH_INTERVAL_MS = 800L
    }

    /**
     * Serializes `searchAsync` calls, so only one socket is bound at a time and `activeSocket` and
     * `activeSearch` each hold a single value.
     */
    private val searchMutex = Mutex()
    private val closed = AtomicReference(false)
    /**
     * SupervisorJob keeps one failed fire-and-forget search from cancelling the scope, so later
     * `search` calls can still launch.
     */
    private val legacyScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Holds the running fire-and-forget job, or null when none is running; `search` uses it as a
     * one-slot gate.
     */
    private val legacySearch = AtomicReference<Job?>(null)
    private val activeSocket = AtomicReference<VelroMexDiscoverySocket?>(null)
    /**
     * Lets `close`, which does not suspend, cancel the coroutine of the current search.
     */
    private val activeSearch = AtomicReference<Job?>(null)

    constructor() : this(::openVelroMexDiscoverySocket, velroMexIoDispatcher)

    // Fire-and-forget discovery; ignored while a previous search is still running.
    fun search() {
        if (closed.get()) {
            return
        }
        // The job is created LAZY so it cannot run before it has won the `legacySearch` slot.
        val job =
            legacyScope.launch(start = CoroutineStart.LAZY) {
                try {
                    searchAsync()
                } catch (throwable: Throwable) {
                    // Cancellation is rethrown so the job still completes as cancelled; any other
                    // failure is only logged.
                    if (throwable is CancellationException) {
                        throw throwable
                    }
                    Logger.w(
                        "Local discovery failed (${throwable::class.simpleName}).",
                        tag = TAG,
                    )
                }
            }
        // The job starts only if no other job holds the slot, and it clears the slot when it
        // completes; a losing job is cancelled before it ever runs.
        if (legacySearch.compareAndSet(null, job)) {
            job.invokeOnCompletion { legacySearch.compareAndSet(job, null) }
            job.start()
        } else {
            job.cancel()
        }
    }

    suspend fun searchAsync(
        timeoutMs: Long = DEFAULT_SEARCH_TIMEOUT_MS,
        broadcasts: Int = DEFAULT_SEARCH_BROADCASTS,
        intervalMs: Long = DEFAULT_SEARCH_INTERVAL_MS,
    ): List<LocalUnit> =
        withContext(ioDispatcher) {
            // The lock is held for the whole search, so a second caller waits until the first has
            // returned and closed its socket.
            searchMutex.withLock {
                coroutineScope {
                    val owner = currentCoroutineContext().job
                    activeSearch.set(owner)
                    // Keyed by address, port and gateway name, so the replies to repeated
                    // broadcasts collapse into one entry per unit; a later reply replaces the
                    // value but keeps the first-seen order.
                    val units = LinkedHashMap<String, LocalUnit>()
                    try {
                        check(!closed.get()) { "Local discovery is closed." }

                        // On timeout this returns null and cancels the broadcast loop and the
                        // receiver, but the units collected so far are still returned below.
                        withTimeoutOrNull(timeoutMs) {
                            val socket = bindSocket()
                            activeSocket.set(socket)
                            // Stops right after binding if the search was cancelled meanwhile; the
                            // finally block still closes the socket.
                            currentCoroutineContext().ensureActive()

                            coroutineScope {
                                val receiver =
                                    launch {
                                        while (true) {
                                            currentCoroutineContext().ensureActive()
                                            val packet = socket.receive()
                                            parsePacket(packet)?.let { unit ->
                                                val key = "${unit.address}:${unit.port}:${unit.gatewayName}"
                                                units[key] = unit
                                            }
                                        }
                                    }
                                try {
                                    // A count of zero or less still sends one broadcast; the
                                    // defaults send 5 at 1000 ms, about 5000 ms, which is inside
                                    // the 5500 ms timeout.
                                    repeat(broadcasts.coerceAtLeast(1)) {
                                        currentCoroutineContext().ensureActive()
                                        socket.broadcast()
                                        delay(intervalMs)
                                    }
                                } finally {
                                    // The receiver has to be stopped explicitly because its loop
                                    // never ends on its own, and the enclosing coroutineScope
                                    // would otherwise wait for it forever.
                                    receiver.cancelAndJoin()
                                }
                            }
                        }

                        if (units.isEmpty()) {
                            Logger.i("No units found searching locally.", tag = TAG)
                        }
                        units.values.toList()
                    } finally {
                        // The nested finally clears `activeSearch` even if closing the socket
                        // throws; compareAndSet clears it only while it still holds this search's
                        // job.
                        try {
                            closeTransport()
                        } finally {
                            activeSearch.compareAndSet(owner, null)
                        }
                    }
                }
            }
        }

    /**
     * After this call, `search` returns at once and `searchAsync` fails its closed check.
     */
    fun close() {
        closed.set(true)
        activeSearch.get()?.cancel()
        legacyScope.cancel()
        closeTransport()
    }

    /**
     * Decode raw velromex packet.
     *
     * Fields read (each value is byte-swapped after reading):
     * - int at offset 0
     * - short at offset 8
     * - bytes at offsets 10 and 11
     * - NUL-padded friendly name from offset 12 to 29
     */
    @Suppress("MagicNumber")
    private fun parsePacket(datagram: Datagram): LocalUnit? {
        // A packet is used only if it has at least 40 bytes and its type field equals 2; anything
        // else gives null.
        try {
            val remaining = datagram.packet.remaining.toInt()
            if (remaining < 40) {
                Logger.i("Unexpected local discovery message size=$remaining", tag = TAG)
                return null
            }

            val data = ByteArray(remaining)
            datagram.packet.readFully(data)
            val wrappedBuffer = BufferFactory.Default.wrap(data)
            val address = datagram.address.toString()
            // The fields are read at fixed offsets and byte-swapped, which turns the wire values
            // into this buffer's byte order.
            val type = wrappedBuffer.getInt(0).reverseByteOrder()
            val port = wrappedBuffer.getShort(8).reverseByteOrder()
            val gatewayType = wrappedBuffer.get(10)
            val gatewaySubtype = wrappedBuffer.get(11)
            // The end index is exclusive, so bytes 12 through 28 are decoded and the trailing NUL
            // padding is removed.
            val gatewayName = data.decodeToString(12, 29).trimEnd('\u0000')
            val result = LocalUnit(address, type, port.toInt() and 0xFFFF, gatewayType.toInt(), gatewaySubtype.toInt(), gatewayName)
            if (result.type == 2) {
                Logger.i("VelroMex adapter discovered locally.", tag = TAG)
                return result
            }
            return null
        } catch (throwable: Throwable) {
            // Cancellation passes through; decoding errors only drop this packet and do not end
            // the receive loop.
            if (throwable is CancellationException) {
                throw throwable
            }
            Logger.w("Unable to parse local discovery packet (${throwable::class.simpleName}).", tag = TAG)
            return null
        } finally {
            // The packet is released on every path, including when it is too short or fails to
            // decode.
            datagram.packet.close()
        }
    }

    private fun closeTransport() {
        // getAndSet ensures each socket is closed only once, even when `close` and the end of a
        // search both run this.
        activeSocket.getAndSet(null)?.close()
    }
}
