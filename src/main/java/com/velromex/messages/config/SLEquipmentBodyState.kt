/*
 * Immutable record of one body's id, temperature, heat status, set points and heat mode.
 */
package com.velromex.messages.config

data class SLEquipmentBodyState(
        val id: Int,
        val currentTemp: Int,
        val heatStatus: Int,
        val setPoint: Int,
        val coolSetPoint: Int,
        val heatMode: Int
)
