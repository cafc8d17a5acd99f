/*
 * Immutable snapshot of pool equipment state: panel settings, temperatures, bodies, circuits and
 * chemistry readings.
 */
package com.velromex.messages.config

/**
 * bodiesCount is stored apart from bodies, and nothing here checks that it matches the list size.
 */
data class SLEquipmentStateData(
  val panelMode: Int,
  val freezeMode: Int,
  val remotes: Int,
  val poolDelay: Int,
  val spaDelay: Int,
  val cleanerDelay: Int,
  val airTemp: Int,
  val bodiesCount: Int,
  val bodies: List<SLEquipmentBodyState>,
  val circuitArray: List<SLEquipmentCircuitArrayState>,
  val pH: Int,
  val orp: Int,
  val saturation: Int,
  val saltPPM: Int,
  val pHTank: Int,
  val orpTank: Int,
  val alarms: Int
) {
  // Panel mode 3 means the panel is in service mode.
  val isInServiceMode: Boolean
    get() = panelMode == 3
}
