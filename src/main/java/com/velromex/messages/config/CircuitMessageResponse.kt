/*
 * Numeric message ids for circuit and light replies, kept in each constant's id field.
 */
package com.velromex.messages.config

object CircuitMessageResponse {
    enum class ResponseIDs(val id: Int) {
        LightSequence(12504),
        SetCircuitInfo(12521),
        SetCircuitState(12531),
        SetCircuitRunTime(12551),
        SetLightState(12557)
    }
}
