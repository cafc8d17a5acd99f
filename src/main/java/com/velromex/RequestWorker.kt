/*
 * Bridges a request block to the continuation it must resume, so a block that throws still wakes
 * the suspended caller instead of leaving it hanging.
 */
package com.velromex

import java.util.concurrent.CancellationException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Runs [block] against [cont]. The block is responsible for resuming [cont] itself;
 * only a failure of the block resumes it here.
 */
internal suspend fun runRequestWorker(
    block: suspend (CancellableContinuation<Any?>) -> Any?,
    cont: CancellableContinuation<Any?>,
) {
    try {
        block(cont)
    } catch (e: CancellationException) {
        // Cancelling the continuation as well keeps the caller from waiting on a worker that has
        // stopped; rethrowing lets the worker coroutine end as cancelled.
        cont.cancel(e)
        throw e
    } catch (e: Throwable) {
        // The block may already have resumed the continuation before failing, and resuming it
        // twice would throw, so only a still-active one receives the error.
        if (cont.isActive) cont.resumeWithException(e)
    }
}
