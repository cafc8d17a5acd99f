/*
 * Pairs the sender id required by SLData with a list of schedule entries.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLScheduleData(
    override val senderId: Int,
    val data: List<SLScheduleDatum>
) : SLData
