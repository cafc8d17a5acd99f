/*
 * Pairs a timestamp with an integer temperature value as one point.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class TimeTempPointPairs(
    val time: LocalDateTime,
    val temp: Int,
)
