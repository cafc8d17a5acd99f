/*
 * One schedule entry: circuit, start and stop times as strings, day mask, day names, flags and
 * heat settings.
 */
package com.velromex.messages.config

data class SLScheduleDatum(
    val scheduleId: Int,
    val circuitId: Int,
    val startTime: String,
    val stopTime: String,
    val dayMask: Int,
    val flags: Int,
    val heatCmd: Int,
    val heatSetPoint: Int,
    val days: List<String>
)
