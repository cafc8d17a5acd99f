/*
 * Immutable record of which heaters a configuration reports, compared by value; the heat pump is
 * given as 1 or 0.
 */
package com.velromex.messages.config

data class HeaterConfig(
    val poolHeaterPresent: Boolean,
    val spaHeaterPresent: Boolean,
    val solarPresent: Boolean,
    val poolSolarHeaterPresent: Boolean,
    val spaSolarHeaterPresent: Boolean,
    val heatPumpPresent: Int
)
