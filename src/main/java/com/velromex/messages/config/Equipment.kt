/*
 * Holds one Boolean per optional pool equipment feature, each telling whether that feature is
 * present or supported.
 */
package com.velromex.messages.config

/**
 * The eight iFlow flags, numbered 0 to 7, are separate properties, so the generated equals and
 * copy handle each one on its own.
 */
data class Equipment(
    val poolSolarPresent: Boolean,
    val poolSolarHeatPump: Boolean,
    val poolChlorinePresent: Boolean,
    val poolIBritePresent: Boolean,
    val poolIFlowPresent0: Boolean,
    val poolIFlowPresent1: Boolean,
    val poolIFlowPresent2: Boolean,
    val poolIFlowPresent3: Boolean,
    val poolIFlowPresent4: Boolean,
    val poolIFlowPresent5: Boolean,
    val poolIFlowPresent6: Boolean,
    val poolIFlowPresent7: Boolean,
    val poolNoSpecialLights: Boolean,
    val poolHeatPumpHasCool: Boolean,
    val poolMagicStreamPresent: Boolean,
    val poolIChemPresent: Boolean,
)
