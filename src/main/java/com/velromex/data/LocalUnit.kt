/*
 * Holds one unit's address, port, type and gateway fields read-only.
 */
package com.velromex.data

data class LocalUnit(
    val address: String,
    val type: Int,
    val port: Int,
    val gatewayType: Int,
    val gatewaySubtype: Int,
    val gatewayName: String
)
