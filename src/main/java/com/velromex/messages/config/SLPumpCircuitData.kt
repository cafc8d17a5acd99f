/*
 * Ties a circuit id to a speed value, with the isRPMs flag qualifying that speed.
 */
package com.velromex.messages.config

data class SLPumpCircuitData(
        val circuitId: Int,
        val speed: Int,
        val isRPMs: Boolean
)
