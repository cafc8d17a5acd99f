/*
 * Immutable record of one circuit's id, on state, color settings and delay.
 */
package com.velromex.messages.config

data class SLEquipmentCircuitArrayState(
        val id: Int,
        val state: Int,
        val colorSet: Int,
        val colorPos: Int,
        val colorStagger: Int,
        val delay: Int
)
