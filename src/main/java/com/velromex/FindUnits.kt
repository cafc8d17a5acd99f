/*
 * Binds a broadcast-enabled UDP socket and wraps it in a handle that sends a fixed eight-byte
 * datagram to the limited broadcast address and returns incoming datagrams. The selector manager
 * lives exactly as long as the socket, so closing the handle releases both.
 */
package com.velromex

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.utils.io.core.ByteReadPacket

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
                            hostname = "255.255.255.255",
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
