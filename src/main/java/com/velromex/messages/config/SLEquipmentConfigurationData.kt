/*
 * Immutable snapshot of equipment configuration: controller fields, nested pump, heater, valve,
 * light and remote groups, and raw data, with senderId satisfying SLData.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

/**
 * numPumps is held apart from pumps, and nothing here keeps the two consistent.
 */
data class SLEquipmentConfigurationData(
        override val senderId: Number,
        val controllerType: Int,
        val hardwareType: Int,
        val expansionsCount: Int,
        val version: Int,
        val pumps: List<Pump>,
        val heaterConfig: HeaterConfig,
        val valves: List<Valves>,
        val delays: Delays,
        val misc: Misc,
        val remotes: SLRemoteData,
        val highSpeedCircuits: List<Int>,
        val lights: Lights,
        val spaFlow: SpaFlow,
        val numPumps: Int,
        val rawData: RawData)
    : SLData
