package com.velromex

import io.ktor.network.sockets.Datagram

/** Platform UDP socket used for discovery broadcasts and replies. */
internal interface VelroMexDiscoverySocket {
  suspend fun receive(): Datagram

  suspend fun broadcast()

  fun close()
}
