/*
 * Custom names as SLData; senderId is typed Number to override the SLData property.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLGetCustomNamesData(
    override val senderId: Number,
    val names: List<String>
) : SLData
