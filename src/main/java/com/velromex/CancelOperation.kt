package com.velromex

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the deferred operation and waits until it has completed.
 */
internal suspend fun cancelOperation(operation: Deferred<*>) {
    operation.cancelAndJoin()
}
