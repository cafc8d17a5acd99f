/*
 * Pairs an integer sender id with alert text strings in a plain data class outside SLData.
 */
package com.velromex.messages.config

data class SLSystemAlertsData(
    val senderId: Int,
    val alerts: List<String>
)
