/*
 * Flashes a firmware image to one board over UDP, from discovery to reboot, and also offers a
 * one-shot reachability probe. Each public entry point creates its own selector and
 * broadcast-enabled socket on the shared I/O dispatcher and closes both in a finally block, so no
 * socket outlives a call. Every exchange goes through sendAndWait, which returns the first reply
 * from the target that passes a predicate, or null. The download steps always run in the same
 * order, and progress goes out through onProgress at each stage.
 */
package com.velromex.firmware

import co.touchlab.kermit.Logger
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
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Flashes a firmware image to a board over the UDP downloader protocol.
 *
 * Sequence: ping → (reply ⇒ FOUND) query extended info → "Run" command (RAM loader) →
 * poll ping until the RAM loader answers → stream blocks, waiting for an ACK on each and
 * shrinking the block size after repeated failures → Reboot.
 *
 * The initial block size comes from [UdpDownloadProtocol.blockSizeForPing]. Every call
 * runs on the shared [velroMexIoDispatcher] with its own SelectorManager + UDP socket.
 */
internal class UdpFirmwareDownloader(
    private val log: (String) -> Unit = { Logger.i(it, tag = TAG) },
) {
    /**
     * Lightweight "is there a bootloader listening here?" probe — sends one Ping (cmd 1)
     * and returns true if a board answers with a ping reply within [timeoutMs], false
     * otherwise. Opens and closes its own socket.
     */
    suspend fun pingOnce(host: String, port: Int = UdpDownloadProtocol.PORT, timeoutMs: Long = UdpDownloadProtocol.PING_TIMEOUT_MS): Boolean =
        withContext(velroMexIoDispatcher) {
            val selectorManager = SelectorManager(velroMexIoDispatcher)
            val socket = aSocket(selectorManager).udp().bind { broadcast = true }
            try {
                val address = InetSocketAddress(host, port)
                // Any packet with command byte 1 counts as found without being parsed as a ping
                // reply. A null result, from a timeout or a failed send, becomes false.
                sendAndWait(socket, address, UdpDownloadProtocol.pingRequest(), timeoutMs) { parsed ->
                    parsed.command == UdpDownloadProtocol.CMD_PING
                } != null
            } finally {
                // Each close is wrapped separately, so a failure closing the socket still lets the
                // selector close.
                runCatching { socket.close() }
                runCatching { selectorManager.close() }
            }
        }

    // Returns the bootloader and RAM-loader ping replies. It throws IllegalArgumentException for
    // an empty or oversized image, and IllegalStateException when no ping is answered or a block
    // fails even at 32 bytes or less.
    suspend fun download(
        host: String,
        image: ByteArray,
        port: Int = UdpDownloadProtocol.PORT,
        onProgress: (FirmwareUpdateProgress) -> Unit = {},
    ): UdpDownloadOutcome {
        require(image.isNotEmpty()) { "Firmware image is empty." }
        // Oversized images are rejected before any socket is opened, because the loop below writes
        // the whole image starting at offset zero.
        require(!UdpDownloadProtocol.shouldSkipUserAndIdBlocks(image.size)) {
            "This image is larger than the 256 KiB HLUPDATE cutoff and needs the user/ID skip path."
        }
        return withContext(velroMexIoDispatcher) {
            val selectorManager = SelectorManager(velroMexIoDispatcher)
            val socket = aSocket(selectorManager).udp().bind { broadcast = true }
            try {
                val address = InetSocketAddress(host, port)
                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.CONNECTING_UDP, "Connecting UDP Downloader..."))
                log("Connecting UDP Downloader...")
                val initialPing = pingBoard(socket, address)
                log("FOUND: ${initialPing.name.ifBlank { host }}")
                onProgress(
                    FirmwareUpdateProgress(
                        FirmwareUpdateStage.FOUND_BOARD,
                        "FOUND: ${initialPing.name.ifBlank { host }}",
                        0,
                        image.size,
                    ),
                )

                // A send failure here is swallowed and no reply is awaited, so this step can never
                // stop the download.
                sendExtendedQuery(socket, address)
                // If the RAM loader never answers, the bootloader's own ping comes back and sets
                // the block size.
                val ramPing = startRamLoader(socket, address, host, initialPing)
                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.STARTING_LOADER, "RAM Loader found.", 0, image.size))

                // currentBlockSize carries over between blocks, so a shrink forced by retries also
                // applies to every later block.
                var currentBlockSize = UdpDownloadProtocol.blockSizeForPing(ramPing)
                var offset = 0

                while (offset < image.size) {
                    val remaining = image.size - offset
                    // The last block is clipped to what is left. For a 1000-byte image with
                    // 512-byte blocks, 512 bytes go at offset 0 and then 488 at offset 512.
                    var currentLength = minOf(currentBlockSize, remaining)
                    var messageOk = false
                    var retryCount = 0

                    // Resend the block until it is ACKed; after 8 misses shrink the block size.
                    while (!messageOk) {
                        val block = image.copyOfRange(offset, offset + currentLength)
                        // The block carries its image offset and is accepted only on an ACK for
                        // 0x04 within two seconds.
                        val response = sendAndWait(socket, address, UdpDownloadProtocol.flashBlock(offset, block), UdpDownloadProtocol.BLOCK_TIMEOUT_MS) {
                            UdpDownloadProtocol.isAck(it, UdpDownloadProtocol.CMD_FLASH_DATA)
                        }
                        if (response != null) {
                            messageOk = true
                            offset += currentLength
                            // Percent uses integer division, so offset 512 of a 2048-byte image
                            // reports 25%.
                            onProgress(
                                FirmwareUpdateProgress(
                                    FirmwareUpdateStage.DOWNLOADING,
                                    "Progress: ${offset * 100 / image.size}%",
                                    offset,
                                    image.size,
                                ),
                            )
                        } else if (++retryCount >= UdpDownloadProtocol.MAX_BLOCK_RETRIES) {
                            // When the block is already 32 bytes or smaller, eight more misses
                            // throw. The finally below still closes the socket.
                            if (currentLength <= UdpDownloadProtocol.MIN_BLOCK_SIZE) error("Retries failed, abort download!")
                            // retryCount is reset so that the smaller size gets its own eight
                            // attempts.
                            currentLength = UdpDownloadProtocol.nextBlockSize(currentLength)
                            currentBlockSize = currentLength
                            retryCount = 0
                        }
                    }
                }

                log("Download Complete :)")
                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.REBOOTING, "Sent Reboot command to target!", image.size, image.size))
                // A missing reboot notice is only logged, and the download still returns normally.
                val rebootNotice = sendAndWait(socket, address, UdpDownloadProtocol.rebootRequest(), UdpDownloadProtocol.REBOOT_TIMEOUT_MS) {
                    UdpDownloadProtocol.isRebootNotice(it)
                }
                log("Sent Reboot command to target!")
                if (rebootNotice == null) {
                    log("Failed to transmit Reboot command!")
                }
                log("Board at $host is rebooting...")

                return@withContext UdpDownloadOutcome(
                    application = initialPing,
                    loader = ramPing,
                )
            } finally {
                runCatching { socket.close() }
                runCatching { selectorManager.close() }
            }
        }
    }

    // Makes up to five two-second attempts with 200 ms pauses between them, so it gives up after
    // about 10.8 seconds. A command-1 packet that parsePingReply rejects counts as a miss.
    private suspend fun pingBoard(socket: BoundDatagramSocket, address: InetSocketAddress): UdpPingReply {
        var attempt = 0
        while (attempt < 5) {
            val packet = sendAndWait(socket, address, UdpDownloadProtocol.pingRequest(), UdpDownloadProtocol.PING_TIMEOUT_MS) { parsed ->
                parsed.command == UdpDownloadProtocol.CMD_PING
            }
            val ping = packet?.let(UdpDownloadProtocol::parsePingReply)
            if (ping != null) return ping
            attempt++
            if (attempt < 5) {
                delay(200)
            }
        }
        error("Failed to transmit Ping query command!")
    }

    private suspend fun startRamLoader(
        socket: BoundDatagramSocket,
        address: InetSocketAddress,
        host: String,
        initialPing: UdpPingReply,
    ): UdpPingReply {
        // The predicate accepts any packet and the result is discarded, so this waits at most two
        // seconds before polling starts.
        sendAndWait(socket, address, UdpDownloadProtocol.runRequest(), 2_000) { true }
        log("Sent RAM Loader Run command to target!")
        log("Looking for RAM loader.")

        // Each of the 15 polls waits 500 ms first and returns on the first parsable ping reply.
        repeat(UdpDownloadProtocol.RAM_LOADER_ATTEMPTS) {
            delay(UdpDownloadProtocol.RAM_LOADER_POLL_MS)
            log("Sent ping to $host")
            val packet = sendAndWait(socket, address, UdpDownloadProtocol.pingRequest(), UdpDownloadProtocol.PING_TIMEOUT_MS) { parsed ->
                parsed.command == UdpDownloadProtocol.CMD_PING
            }
            val ping = packet?.let(UdpDownloadProtocol::parsePingReply)
            if (ping != null) {
                log("RAM Loader found.")
                return ping
            }
        }
        // Reached only when every poll failed, and it returns initialPing unchanged.
        return initialPing
    }
    private suspend fun sendExtendedQuery(socket: BoundDatagramSocket, address: InetSocketAddress) {
        runCatching {
            socket.send(Datagram(ByteReadPacket(UdpDownloadProtocol.extendedQueryRequest()), address))
        }
        delay(100)
    }

    // Yields the first packet from address that parses and satisfies accept. It yields null when
    // nothing qualifies within timeoutMillis or when the send itself fails.
    private suspend fun sendAndWait(
        socket: BoundDatagramSocket,
        address: InetSocketAddress,
        payload: ByteArray,
        timeoutMillis: Long,
        accept: (UdpDownloadPacket) -> Boolean,
    ): UdpDownloadPacket? = coroutineScope {
        // The listener is launched before the payload is sent, so receiving does not wait for the
        // send to finish.
        val receiver = async {
            withTimeoutOrNull(timeoutMillis) {
                while (true) {
                    val datagram =
                        try {
                            socket.receive()
                        } catch (error: CancellationException) {
                            // Cancellation, including the timeout from withTimeoutOrNull, is
                            // rethrown so the wait ends. Other receive errors are ignored and
                            // listening continues.
                            throw error
                        } catch (_: Throwable) {
                            continue
                        }
                    // Datagrams without an inet address, or from another IP address or port, are
                    // released and skipped.
                    val source = datagram.address as? InetSocketAddress

                    // Only replies from the queried host's address and port are considered.
                    if (source == null || !source.resolveAddress().contentEquals(address.resolveAddress()) || source.port != address.port) {
                        datagram.packet.close()
                        continue
                    }
                    // Packets under eight bytes, or ones that parse rejects, are skipped rather
                    // than ending the wait.
                    val packet = readPacket(datagram) ?: continue
                    if (accept(packet)) return@withTimeoutOrNull packet
                }
                null
            }
        }

        try {
            socket.send(Datagram(ByteReadPacket(payload), address))
        } catch (error: Throwable) {
            // A failure other than cancellation stops the listener and returns null, which callers
            // handle the same as a timeout.
            if (error is CancellationException) throw error
            receiver.cancel()
            return@coroutineScope null
        }
        receiver.await()
    }

    private fun readPacket(datagram: Datagram): UdpDownloadPacket? {
        try {
            val length = datagram.packet.remaining.toInt()
            if (length < UdpDownloadProtocol.HEADER_SIZE) return null
            val bytes = ByteArray(length)
            datagram.packet.readFully(bytes)
            return UdpDownloadProtocol.parse(bytes)
        } finally {
            // The packet is closed on every path, including the early null return and a throwing
            // parse.
            datagram.packet.close()
        }
    }

    companion object {
        private const val TAG = "UdpFirmware"
    }
}
