/*
 * Looks up a VelroMex gateway by system name and retries lookups that fail. The two public
 * overloads turn their arguments into a list of per-attempt timeouts and pass it to an internal
 * loop. For each attempt, that loop builds a fresh RemoteLogin, runs connectAsync under the
 * attempt's timeout, reports the outcome through the optional callback and closes the lookup. A
 * failure is retried only while attempts remain and shouldRetryGatewayLookup judges it transient.
 * Otherwise the error is rethrown to the caller.
 */
package com.velromex

import co.touchlab.kermit.Logger
import com.velromex.messages.SLGateWayData
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

suspend fun findGatewayWithRetry(
    systemName: String,
    maxAttempts: Int = 3,
    retryDelayMs: Long = 500L,
    timeoutMs: Long = 10_000L,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)? = null,
): SLGateWayData {
    require(maxAttempts > 0) { "maxAttempts must be greater than 0." }

    return findGatewayWithRetry(
        systemName = systemName,
        attemptTimeoutsMs = List(maxAttempts) { timeoutMs },
        retryDelayMs = retryDelayMs,
        onAttemptResult = onAttemptResult,
    )
}

suspend fun findGatewayWithRetry(
    systemName: String,
    attemptTimeoutsMs: List<Long>,
    retryDelayMs: Long = 500L,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)? = null,
): SLGateWayData {
    return findGatewayWithRetry(
        systemName = systemName,
        attemptTimeoutsMs = attemptTimeoutsMs,
        retryDelayMs = retryDelayMs,
        onAttemptResult = onAttemptResult,
        createLookup = ::RemoteLogin,
    )
}

internal suspend fun findGatewayWithRetry(
    systemName: String,
    attemptTimeoutsMs: List<Long>,
    retryDelayMs: Long,
    onAttemptResult: ((GatewayLookupAttemptResult) -> Unit)?,
    createLookup: (String) -> RemoteLogin,
): SLGateWayData {
    require(attemptTimeoutsMs.isNotEmpty()) { "attemptTimeoutsMs must not be empty." }
    // A timeout of zero or less would make withTimeout fail before connectAsync ever runs, so such
    // values are rejected up front.
    require(attemptTimeoutsMs.all { it > 0L }) { "All attempt timeouts must be greater than 0." }
    require(retryDelayMs >= 0L) { "retryDelayMs must not be negative." }

    val maxAttempts = attemptTimeoutsMs.size
    var lastError: Exception? = null

    attemptTimeoutsMs.forEachIndexed { attemptIndex, timeoutMs ->
        currentCoroutineContext().ensureActive()
        val attemptStart = TimeSource.Monotonic.markNow()
        // A new lookup is made for each attempt, so no connection state carries over from a failed
        // one.
        val lookup = createLookup(systemName)

        try {
            val result = withTimeout(timeoutMs) {
                lookup.connectAsync()
            }

            onAttemptResult?.invoke(
                GatewayLookupAttemptResult(
                    attempt = attemptIndex + 1,
                    maxAttempts = maxAttempts,
                    elapsedMs = attemptStart.elapsedNow().inWholeMilliseconds,
                    succeeded = true,
                    willRetry = false,
                    gatewayFound = result.gatewayFound,
                    ipAddress = result.ipAddr,
                    port = result.port,
                ),
            )

            return result
        } catch (error: Exception) {
            // When withTimeout expires it does not cancel the caller's context. This check
            // therefore throws only when the caller itself was cancelled, and that cancellation
            // takes priority over the attempt's error.
            currentCoroutineContext().ensureActive()
            // Real cancellation propagates; only timeouts count as failed attempts.
            if (error is CancellationException && error !is TimeoutCancellationException) {
                throw error
            }

            lastError = error
            // With three timeouts, index 2 gives 2 < 2 = false, so the last failure is reported
            // with willRetry = false and rethrown.
            val hasMoreAttempts = attemptIndex < maxAttempts - 1
            val shouldRetry = hasMoreAttempts && shouldRetryGatewayLookup(error)

            onAttemptResult?.invoke(
                GatewayLookupAttemptResult(
                    attempt = attemptIndex + 1,
                    maxAttempts = maxAttempts,
                    elapsedMs = attemptStart.elapsedNow().inWholeMilliseconds,
                    succeeded = false,
                    willRetry = shouldRetry,
                    error = error,
                ),
            )

            if (!shouldRetry) {
                throw error
            }

            Logger.w(
                "Retrying VelroMex gateway lookup after transient failure (${error::class.simpleName}).",
                tag = "RemoteLogin",
            )
            // This wait runs before the finally block, so the failed lookup is closed only after
            // the delay.
            delay(retryDelayMs)
        } finally {
            // Close failures are swallowed so they never replace the returned result or the error
            // being thrown.
            runCatching { lookup.closeAsync() }
        }
    }

    throw lastError ?: IllegalStateException("VelroMex gateway lookup failed without an error.")
}

private fun shouldRetryGatewayLookup(error: Throwable): Boolean =
    when {
        // Attempt timeouts and I/O errors always count as transient. Any other error is retried
        // only if its message contains one of the listed fragments, ignoring case, and an error
        // with no message is never retried.
        error is TimeoutCancellationException -> true
        error is IOException -> true
        else -> {
            val message = error.message ?: return false
            listOf(
                "timed out",
                "broken pipe",
                "connection reset",
                "closed before a response",
            ).any { fragment ->
                message.contains(fragment, ignoreCase = true)
            }
        }
    }
