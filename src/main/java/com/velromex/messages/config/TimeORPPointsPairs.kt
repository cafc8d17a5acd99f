/*
 * Pairs a timestamp with an integer ORP reading as one point.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class TimeORPPointsPairs(
    val time: LocalDateTime,
    val orp: Int,
)
