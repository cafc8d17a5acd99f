/*
 * Maps heater modes to numeric ids. Some names share an id, so an id alone cannot tell them apart.
 */
package com.velromex.data

enum class HeatModes(
    val id: Int
) {
    HEAT_MODE_OFF(0),
    HEAT_MODE_SOLAR_ONLY(1),
    @Deprecated("VelroMex mode 1 is Solar Only; use HEAT_MODE_SOLAR_ONLY.")
    HEAT_MODE_SOLAR(1),
    HEAT_MODE_SOLAR_PREFERRED(2),
    HEAT_MODE_HEAT_PUMP(3),
    /**
     * HEAT_MODE_HEAT_PUMP and HEAT_MODE_HEATER both carry 3.
     */
    HEAT_MODE_HEATER(3),
    HEAT_MODE_DONT_CHANGE(4);
}
