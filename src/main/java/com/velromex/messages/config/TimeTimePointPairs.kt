/*
 * Holds a matching on timestamp and off timestamp as one pair.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class TimeTimePointPairs(
    val on: LocalDateTime,
    val off: LocalDateTime,
)
