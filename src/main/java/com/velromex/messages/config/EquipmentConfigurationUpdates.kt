/*
 * Provides a copy-based update that keeps the parsed misc flags and the raw misc list in step,
 * leaving the receiver unchanged.
 */
package com.velromex.messages.config

/**
 * Returns a new [SLEquipmentConfigurationData] with spa manual heat set both in the
 * [misc] flags and in entry 4 of the raw misc data, which is padded with zeros if it
 * is too short.
 */
fun SLEquipmentConfigurationData.withSpaManualHeat(enabled: Boolean): SLEquipmentConfigurationData {
    val newMisc = misc.copy(manualHeat = enabled)
    // toMutableList builds a new list, so the receiver's rawData keeps its original contents.
    val newRaw = rawData.miscData.toMutableList().also { list ->
        while (list.size <= 4) list.add(0)
        // For example, a three-entry list is padded to [a, b, c, 0, 0] before entry 4 is set.
        list[4] = if (enabled) 1 else 0
    }
    return copy(
        misc = newMisc,
        rawData = rawData.copy(miscData = newRaw)
    )
}
