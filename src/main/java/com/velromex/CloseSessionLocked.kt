/*
 * Clears per-session state so the next session starts without stale listeners, buffered bytes or
 * client registration.
 */
package com.velromex

/**
 * Tears down [oldSession], waiting for its job to finish even when closing the socket fails,
 * then resets the connection's client and listener state.
 */
internal suspend fun closeSessionLocked(connection: UnitConnection, oldSession: UnitConnection.Session?) {
    oldSession?.let {
        // Both get the same exception type so pending writers and the session job fail for the
        // same stated reason.
        it.writes.cancel(ConnectionSessionChangedException())
        it.job.cancel(ConnectionSessionChangedException())
        try {
            it.socket.close()
        } finally {
            // Joining in finally means the job is awaited even when closing the socket throws.
            it.job.join()
        }
    }
    // These resets run even when there was no old session.
    connection.hasAddedClient = false
    connection.listeners.set(emptyMap())
    connection.onceListeners.set(emptyMap())
    connection.resetSocketBuffer()
}
