/*
 * Holds a local adapter's name, host and port. Construction rejects any name that is not the fixed
 * prefix followed by three hex byte pairs, and any port outside 1..65535.
 */
package com.velromex.firmware

import com.velromex.data.LocalUnit

/** Local adapter selected for management operations. */
data class AdapterTarget(
    val systemName: String,
    val address: String,
    val port: Int,
) {
    init {
        require(systemName.matches(Regex("(?i)Pentair: [0-9a-f]{2}-[0-9a-f]{2}-[0-9a-f]{2}"))) {
            "A named VelroMex adapter is required."
        }
        require(port in 1..65535) { "Invalid adapter port." }
    }

    companion object {
        fun fromLocalUnit(unit: LocalUnit): AdapterTarget =
            AdapterTarget(
                systemName = unit.gatewayName,
                address = normalizeHost(unit.address),
                port = unit.port,
            )

        fun normalizeHost(raw: String): String =
            raw.substringBefore(":").removePrefix("/")
    }
}
