/*
 * Holds the fields parsePingReply decodes from a loader's ping response.
 */
package com.velromex.firmware

data class UdpPingReply(
    val extra: Int,
    val extraParam: Int,
    val mtu: Int,
    val name: String
)
