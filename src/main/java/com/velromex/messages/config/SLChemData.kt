/*
 * Carries one chemistry reading as an immutable SLData value: pH and ORP with their set points,
 * tank levels, water balance figures and alarm flags.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLChemData(
    override val senderId: Int,
    val isValid: Boolean,
    val pH: Double,
    val orp: Int,
    val pHSetPoint: Double,
    val orpSetPoint: Int,
    val pHTankLevel: Int,
    val orpTankLevel: Int,
    val saturation: Double,
    val calcium: Int,
    val cyanuricAcid: Int,
    val alkalinity: Int,
    val saltPPM: Int,
    val temperature: Int,
    val balance: Int,
    val corrosive: Boolean,
    val scaling: Boolean,
    val error: Boolean
) : SLData
