/*
 * Maps each heater reply kind to its numeric message id.
 */
package com.velromex.messages.config

object HeaterMessageResponse {
    enum class ResponseIDs(val id: Int) {
        SetHeatSetPoint(0x30f1),
        SetHeatMode(0x30fb),
        SetCoolSetPoint(0x312f)
    }
}
