/*
 * Immutable record of which heating and cooling options are present, compared by value.
 */
package com.velromex.messages.config

data class HeaterConfiguration(
    val body1SolarPresent: Boolean,
    val body1HeatPumpPresent: Boolean,
    val body2SolarPresent: Boolean,
    val thermalFloPresent: Boolean,
    val thermalFloCoolPresent: Boolean,
)
