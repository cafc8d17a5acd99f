/*
 * Bundles decoded equipment settings: controller and hardware codes, heater, valves, delays, misc
 * options and circuit id-name pairs.
 */
package com.velromex.messages.config

data class DecodeEquipmentConfigurationData(
    val controllerType: Int,
    val hardwareType: Int,
    val expansionsCount: Int,
    val version: Int,
    val heaterConfig: HeaterConfiguration,
    val valves: List<Valves>,
    val delays: Delays,
    val misc: Misc,
    val speed: List<SLCircuitIdName>
)
