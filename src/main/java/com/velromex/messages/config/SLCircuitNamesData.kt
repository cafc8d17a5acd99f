/*
 * Carries a sender id plus a list of circuit id and name pairs.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLCircuitNamesData(
        override val senderId: Number,
        val circuits: List<SLCircuitIdName>
) : SLData
