/*
 * Pairs a numeric circuit id with its display name as immutable values.
 */
package com.velromex.messages.config

data class SLCircuitIdName(
    val id: Int,
    val circuitName: String
)
