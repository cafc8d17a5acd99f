/*
 * Drives the connect handshake on a connection: it writes the opening request and challenge
 * message, then keeps reading socket responses. Each read may fire the challenge listener, which
 * starts login with the received string and the same continuation.
 */
package com.velromex

import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.Default

import io.ktor.utils.io.core.toByteArray

import kotlinx.coroutines.CancellableContinuation

/**
 * Sends the connect and challenge messages and logs in once the challenge string arrives.
 * Listeners registered here are removed when [cont] is cancelled.
 */
internal suspend fun connectChallenge(connection: UnitConnection, cont: CancellableContinuation<Boolean>) {
        // Holds the cleanup returned by loginAsync so cancellation can also undo what login set
        // up.
        var mutableCleanup: (() -> Unit)? = null
        // A challenge arriving after the continuation has already completed or been cancelled is
        // ignored.
        val challengeListener: (Any?) -> Unit = { challengeString -> if (cont.isActive) {
            mutableCleanup = connection.loginAsync(challengeString as String, cont)
        } }

        connection.once("challengeString", challengeListener)

        cont.invokeOnCancellation {
            connection.removeListener("challengeString", challengeListener)
            mutableCleanup?.invoke()
        }

        // The raw connect request is written before the challenge message.
        connection.write(BufferFactory.Default.wrap("CONNECTSERVERHOST\r\n\r\n".toByteArray()))
        connection.toLogEmit(connection.controller.connection.sendChallengeMessage(), "out")

        // Keep reading responses until the login flow resumes or cancels the continuation.
        while (cont.isActive) {
            // Reading is what dispatches incoming messages to the registered listeners.
            connection.waitToReadSocketResponse()
        }
    }
