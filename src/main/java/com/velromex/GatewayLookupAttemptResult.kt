package com.velromex

/**
 * Result metadata for a discovery attempt.
 */
data class GatewayLookupAttemptResult(
    /** Attempt number. */
    val attempt: Int,

    /** Maximum attempts in this discovery invocation. */
    val maxAttempts: Int,

    /** Attempt duration in milliseconds. */
    val durationMs: Long,

    /** Whether this attempt completed successfully. */
    val success: Boolean,

    /** Whether another attempt will be made. */
    val willRetry: Boolean,

    /** Whether the gateway was found, when known. */
    val gatewayFound: Boolean? = null,

    /** IP address of the gateway, when known. */
    val ipAddress: String? = null,

    /** Port of the gateway, when known. */
    val port: Int? = null,

    /** Failure cause, when available. */
    val error: Throwable? = null
)
