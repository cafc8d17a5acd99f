/*
 * Turns a pump circuit ID into its zero-based index in pumpCircuits, throwing
 * IllegalArgumentException when it is invalid.
 */
package com.velromex.modules

import com.velromex.messages.config.SLPumpStatusData

internal fun SLPumpStatusData.requireProtocolCircuitIndex(circuitId: Int): Int {
  require(circuitId > 0) { "Circuit ID must be positive." }
  // If an ID appears twice, the first match wins.
  val circuitIndex = pumpCircuits.indexOfFirst { it.circuitId == circuitId }
  require(circuitIndex >= 0) { "Circuit $circuitId is not configured for this pump." }
  return circuitIndex
}
