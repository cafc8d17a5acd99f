/*
 * Maps schedule kinds to ids 0 and 1.
 */
package com.velromex.data

/** Indicates whether the schedule is recurring or runs once
 */
enum class SchedTypes(
    val id: Int
) {
    RECURRING(0), RUNONCE(1)
}
