/*
 * Lists the message IDs for pump status and set-speed replies.
 */
package com.velromex.messages.config

object PumpMessageResponse {
    enum class ResponseIDs(val id: Int) {
        PumpStatus(12585),
        SetPumpSpeed(12587)
        ;
    }
}
