/*
 * Pairs two ping replies, one for the application and one for the loader.
 */
package com.velromex.firmware

data class UdpDownloadOutcome(
    val application: UdpPingReply,
    val loader: UdpPingReply,
)
