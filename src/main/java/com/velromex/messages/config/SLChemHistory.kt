/*
 * Holds chemistry history as separate lists of pH and ORP points and runs.
 */
package com.velromex.messages.config

data class SLChemHistory(
    val phPoints: List<TimePHPointsPairs>,
    val orpPoints: List<TimeORPPointsPairs>,
    val phRuns: List<TimeTimePointsPairs>,
    val orpRuns: List<TimeTimePointsPairs>
)
