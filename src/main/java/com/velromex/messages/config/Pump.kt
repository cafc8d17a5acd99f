/*
 * Holds one pump's configuration as a data record: its identity, the circuits it serves, and its
 * speed, flow, priming, filter, backwash and vacuum settings.
 */
package com.velromex.messages.config

import com.velromex.data.PumpTypes

/**
 * Only type is a var, so it alone can change after construction; generated equality and copy cover
 * every constructor field, including circuits.
 */
data class Pump(
        val id: Int,
        var type: Int,
        val pentairType: PumpTypes,
        val name: String,
        val address: Int,
        val circuits: List<PumpCircuit>,
        val primingSpeed: Int,
        val primingTime: Int,
        val minSpeed: Int,
        val maxSpeed: Int,
        val speedStepSize: Int,
        val backgroundCircuit: Int,
        val filterSize: Int,
        val turnovers: Int,
        val manualFilterGPM: Int,
        val minFlow: Int,
        val maxFlow: Int,
        val flowStepSize: Int,
        val maxSystemTime: Int,
        val maxPressureIncrease: Int,
        val backwashFlow: Int,
        val backwashTime: Int,
        val rinseTime: Int,
        val vacuumFlow: Int,
        val vacuumTime: Int
)
