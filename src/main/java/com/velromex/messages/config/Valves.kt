/*
 * Describes one valve: its load center, index, name, device id and optional circuit.
 */
package com.velromex.messages.config

data class Valves(
    val loadCenterIndex: Int,
    val valveIndex: Int,
    val valveName: String,
    val loadCenterName: String,
    val deviceId: Int,
    val sCircuit: String?
)
