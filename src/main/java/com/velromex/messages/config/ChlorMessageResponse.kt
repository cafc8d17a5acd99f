/*
 * Maps Intellichlor request kinds to the numeric message ids used when sending and matching
 * responses.
 */
package com.velromex.messages.config

object ChlorMessageResponse {
  enum class ResponseIDs(val id: Int) {
    /**
     * Request Intellichlor device configuration
     */
    GetIntellichlorConfig(12573),

    /**
     * Enables or disables connected intellichlor device
     */
    SetIntellichlorEnabled(12575),

    /**
     * Set new configuration for Intellichlor
     */
    SetIntellichlorConfig(12577)
  }
}
