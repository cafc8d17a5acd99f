/*
 * Bundles a controller's configuration as immutable message data: minimum and maximum set point
 * lists, a Boolean flag, type and hardware numbers, equipment, circuits, named colors and pump
 * circuits.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

/**
 * Each count field sits beside its list, and the constructor does not check that the two agree.
 */
data class SLControllerConfigData(
    override val senderId: Number,
    val controllerId: Number,
    val minSetPoint: List<Number>,
    val maxSetPoint: List<Number>,
    val degC: Boolean,
    val controllerType: Number,
    val circuitCount: Number,
    val hwType: Number,
    val controllerData: Number,
    val equipment: Equipment,
    val genCircuitName: String,
    val interfaceTabFlags: Number,
    val circuitArray: List<Circuit>,
    val colorCount: Number,
    val colorArray: List<SLNameColor>,
    val pumpCircuitCount: Number,
    val pumpCircuitArray: List<Number>,
    val showAlarms: Number,
) : SLData
