/*
 * Groups the pump, heater, valve, delay, misc, light, high-speed circuit and remote settings into
 * one immutable SLData value tagged with its senderId.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLSetEquipmentConfigurationData(
    override val senderId: Number,
    val pumps: List<Pump>,
    val heaterConfig: HeaterConfig,
    val valves: List<Valves>,
    val delays: Delays,
    val misc: Misc,
    val lights: Lights,
    val highSpeedCircuits: List<Int>,
    val remotes: SLRemoteData,
    val numPumps: Int,
) : SLData
