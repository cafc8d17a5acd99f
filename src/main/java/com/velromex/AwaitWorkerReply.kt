/*
 * Starts a request block in its own coroutine and suspends the caller until that block resumes the
 * shared continuation. The worker job is published through the reference so another coroutine can
 * cancel it independently of the caller.
 */
package com.velromex

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until [block] resumes the continuation, running it in a worker launched in
 * [workerScope]. The worker job is stored in [worker] so the caller can cancel it.
 */
internal suspend fun awaitWorkerReply(
    workerScope: CoroutineScope,
    worker: Ref.ObjectRef<Job?>,
    block: suspend (CancellableContinuation<Any?>) -> Any?,
): Any? = suspendCancellableCoroutine { cont ->
    worker.element = workerScope.launch(start = CoroutineStart.LAZY) {
        runRequestWorker(block, cont)
    }
    // The job is created lazily and started only after the reference is assigned, so a canceller
    // always finds the job even if the block runs to completion at once.
    worker.element!!.start()
}
