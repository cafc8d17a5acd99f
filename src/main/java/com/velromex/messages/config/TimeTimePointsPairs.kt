/*
 * Groups an on timestamp and an off timestamp into one value.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class TimeTimePointsPairs(
    val on: LocalDateTime,
    val off: LocalDateTime,
)
