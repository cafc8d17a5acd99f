/*
 * Holds one pump's reported state: its type, running flag, watts, RPM and GPM readings, and its
 * circuit entries.
 */
package com.velromex.messages.config

import com.velromex.data.PumpTypes

data class SLPumpStatusData(
    val senderId: Int,
    val pumpCircuits: List<SLPumpCircuitData>,
    val pumpType: PumpTypes,
    val isRunning: Boolean,
    val pumpWatts: Int,
    val pumpRPMs: Int,
    val pumpUnknown1: Int,
    val pumpGPMs: Int,
    val pumpUnknown2: Int
)
