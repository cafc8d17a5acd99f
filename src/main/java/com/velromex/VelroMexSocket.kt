/*
 * Wraps a platform TCP connection as read and write channels with liveness checks and close.
 */
package com.velromex

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/** Platform TCP socket seam. */
internal interface VelroMexSocket {
  val input: ByteReadChannel
  val output: ByteWriteChannel

  fun isActive(): Boolean

  fun isClosed(): Boolean

  fun close()
}
