/*
 * Maps chemistry response kinds to their numeric message ids.
 */
package com.velromex.messages.config

object ChemMessageResponse {
  enum class ResponseIDs(val id: Int) {
    AsyncChemicalData(12505),
    ChemicalHistoryData(12506),
    HistoryDataPending(12597),
    GetChemicalData(12593)
  }
}
