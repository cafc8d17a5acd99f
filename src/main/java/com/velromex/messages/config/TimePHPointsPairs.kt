/*
 * Pairs a timestamp with a pH reading held as a Double.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class TimePHPointsPairs(
    val time: LocalDateTime,
    val pH: Double,
)
