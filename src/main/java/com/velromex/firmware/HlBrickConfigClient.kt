/*
 * Finds and writes a device configuration record over UDP broadcast. readConfig and sendConfig
 * each bind their own broadcast-enabled socket on the shared IO dispatcher, and close the socket
 * and its selector in finally, ignoring any close errors. readConfig repeats a cycle:
 * broadcastQuery sends the query to two broadcast ports, receiveRecord waits up to a second for a
 * reply it can parse, and a match against the target ends the call. sendConfig sends one set
 * request and waits for no answer.
 */
package com.velromex.firmware

import com.velromex.broadcastAddress
import com.velromex.velroMexIoDispatcher

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readFully
import io.ktor.utils.io.core.remaining

import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class HlBrickConfigClient {

    // Queries repeatedly until a reply matches the target or the deadline passes.
    suspend fun readConfig(target: AdapterTarget): HlBrickConfigRecord? = withContext(velroMexIoDispatcher) {
        val selectorManager = SelectorManager(velroMexIoDispatcher)
        val socket = runCatching { aSocket(selectorManager).udp().bind {
            broadcast = true
        } }.onFailure { selectorManager.close() }.getOrThrow()

        try {
            var lastRecord: HlBrickConfigRecord? = null
            // The overall budget is ten seconds; a round with no reply uses its full one-second
            // receive wait, so about ten silent rounds fit.
            val deadline = TimeSource.Monotonic.markNow() + HlBrickConfigProtocol.QUERY_TIMEOUT_MS.toDuration(DurationUnit.MILLISECONDS)
            while (deadline.hasNotPassedNow()) {
                broadcastQuery(socket)
                val record = receiveRecord(socket, timeoutMs = HlBrickConfigProtocol.QUERY_INTERVAL_MS)
                // A null here means no parseable reply came within one second, so the loop sends
                // the query again.
                if (record == null) {
                    continue
                }
                lastRecord = record
                // The first matching reply returns at once; replies that don't match are dropped
                // and querying continues until the deadline.
                if (HlBrickConfigProtocol.matchesTarget(record, target)) {
                    return@withContext record
                }
            }
            lastRecord?.takeIf { HlBrickConfigProtocol.matchesTarget(it, target) }
        } finally {
            runCatching { socket.close() }
            runCatching { selectorManager.close() }
        }
    }

    suspend fun sendConfig(record: HlBrickConfigRecord) {
        withContext(velroMexIoDispatcher) {
            val selectorManager = SelectorManager(velroMexIoDispatcher)
            val socket = runCatching { aSocket(selectorManager).udp().bind {
                broadcast = true
            } }.onFailure { selectorManager.close() }.getOrThrow()
            try {
                val packet = HlBrickConfigProtocol.setRequest(record.rawRecord)
                // The request goes to both the broadcast address and the record's own IP, and each
                // send's failure is swallowed so one destination failing doesn't stop the other.
                listOf(
                    InetSocketAddress(broadcastAddress, HlBrickConfigProtocol.PORT),
                    InetSocketAddress(record.ip, HlBrickConfigProtocol.PORT),
                ).forEach { destination ->
                    runCatching {
                        socket.send(Datagram(ByteReadPacket(packet), destination))
                    }
                }
            } finally {
                runCatching { socket.close() }
                runCatching { selectorManager.close() }
            }
        }
    }

    private suspend fun broadcastQuery(socket: BoundDatagramSocket) {
        val request = HlBrickConfigProtocol.queryRequest()
        listOf(
            InetSocketAddress(broadcastAddress, HlBrickConfigProtocol.PORT),
            InetSocketAddress(broadcastAddress, HlBrickConfigProtocol.ALT_PORT),
        ).forEach { destination ->
            runCatching {
                // A new ByteReadPacket is built for each destination, because a packet is used up
                // once it is read.
                socket.send(Datagram(ByteReadPacket(request), destination))
            }
        }
    }

    private suspend fun receiveRecord(socket: BoundDatagramSocket, timeoutMs: Long): HlBrickConfigRecord? {
        return withTimeoutOrNull(timeoutMs) {
            while (true) {
                // Receive errors other than cancellation are dropped and the wait goes on;
                // cancellation, including the timeout, is rethrown so withTimeoutOrNull can end.
                val datagram = runCatching { socket.receive() }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                    }
                    .getOrNull() ?: continue

                try {
                    val size = datagram.packet.remaining.toInt()
                    // Datagrams shorter than 100 bytes are skipped without parsing, and finally
                    // still closes their packet.
                    if (size < HlBrickConfigProtocol.RECORD_SIZE) {
                        continue
                    }
                    val bytes = ByteArray(size)
                    datagram.packet.readFully(bytes)
                    val record = HlBrickConfigProtocol.parseRecord(bytes)
                    // A reply that parseRecord rejects leaves the loop listening for the next
                    // datagram.
                    if (record != null) {
                        return@withTimeoutOrNull record
                    }
                } finally {
                    datagram.packet.close()
                }
            }
            null
        }
    }
}
