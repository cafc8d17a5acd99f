package com.velromex

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the stored worker job, if any, and waits for it to finish.
 */
internal suspend fun cancelWorker(worker: Ref.ObjectRef<Job?>) {
    worker.element?.cancelAndJoin()
}
