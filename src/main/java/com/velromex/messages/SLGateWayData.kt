/*
 * Holds a gateway lookup result; defaults are not found, an empty address and port 0.
 */
package com.velromex.messages

data class SLGateWayData (
    val gatewayFound: Boolean = false,
    val licenseOK: Boolean = false,
    val ipAddr: String = "",
    val port: Int = 0,
    val portOpen: Boolean = false,
    val relayOn: Boolean = false,
)
