/*
 * Holds a LocalDateTime alongside separately stored calendar and clock fields, plus a
 * daylight-saving adjustment flag.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class SLSystemTimeData(
    val date: LocalDateTime,
    val year: Int,
    val month: Int,
    val dayOfWeek: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val millisecond: Int,
    val adjustForDST: Boolean
)
