package com.velromex

import java.util.concurrent.CancellationException

/**
 * Cancellation raised when the pool connection has changed.
 */
internal class ConnectionSessionChangedException : CancellationException("Pool connection changed")
