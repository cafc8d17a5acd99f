/*
 * Holds ten history series as immutable lists: five temperature series of TimeTempPointPairs and
 * five run series of TimeTimePointPairs, each kept as its own list.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

/**
 * Implements SLData by overriding senderId, and as a data class its equality compares all eleven
 * properties.
 */
data class SLHistoryData(
        override val senderId: Number,
        val airTemps: List<TimeTempPointPairs>,
        val poolTemps: List<TimeTempPointPairs>,
        val poolSetPointTemps: List<TimeTempPointPairs>,
        val spaTemps: List<TimeTempPointPairs>,
        val spaSetPointTemps: List<TimeTempPointPairs>,
        val poolRuns: List<TimeTimePointPairs>,
        val spaRuns: List<TimeTimePointPairs>,
        val solarRuns: List<TimeTimePointPairs>,
        val heaterRuns: List<TimeTimePointPairs>,
        val lightRuns: List<TimeTimePointPairs>
) : SLData
