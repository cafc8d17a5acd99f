/*
 * Opens a TCP connection to the given address and port and wraps it as a VelroMexSocket whose
 * channels come from that socket, with writes flushed automatically. The selector manager runs on
 * the shared IO dispatcher and is closed together with the socket, or on its own when the connect
 * fails, before the error is rethrown.
 */
package com.velromex

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.isActive

internal suspend fun openVelroMexSocket(
  address: String,
  port: Int
): VelroMexSocket {
  val selectorManager = SelectorManager(velroMexIoDispatcher)
  try {
    val socket = aSocket(selectorManager)
      .tcp()
      .connect(InetSocketAddress(address, port))
    return object : VelroMexSocket {
      override val input: ByteReadChannel = socket.openReadChannel()
      override val output: ByteWriteChannel = socket.openWriteChannel(autoFlush = true)

      override fun isActive(): Boolean = socket.isActive

      override fun isClosed(): Boolean = socket.isClosed

      override fun close() {
        try {
          socket.close()
        } finally {
          // This sits in finally so the selector is released even when closing the socket throws.
          selectorManager.close()
        }
      }
    }
  } catch (throwable: Throwable) {
    selectorManager.close()
    throw throwable
  }
}
