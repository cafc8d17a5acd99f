/*
 * Builds and sends body heating commands: heat set point, cool set point and heat mode. Each
 * method sets the action code and starts a fresh message through createBaseMessage. It then
 * appends three little-endian 32-bit fields (controller id, body type, value), writes the buffer
 * to the connection and returns itself for chaining.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.HeaterMessageResponse

// Body-level temp/mode commands.
class BodyCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendSetPointMessage(bodyType: Int = 0, temperature: Int = 0, senderId: Int? = null): BodyCommands {
        // The request action is one below the matching response id, so a response id of N sends
        // action N - 1.
        action = HeaterMessageResponse.ResponseIDs.SetHeatSetPoint.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(bodyType)
        this.writeInt32LE(temperature)
        unit.write(this.toBuffer())
        return this
    }

    fun sendCoolSetPointMessage(bodyType: Int, temperature: Int, senderId: Int? = null): BodyCommands {
        action = HeaterMessageResponse.ResponseIDs.SetCoolSetPoint.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(bodyType)
        this.writeInt32LE(temperature)
        unit.write(this.toBuffer())
        return this
    }

    /**
     * Same layout as the set-point messages; only the action and the third field, the heat mode,
     * differ.
     */
    fun sendHeatModeMessage(bodyType: Int = 0, heatMode: Int = 0, senderId: Int? = null): BodyCommands {
        action = HeaterMessageResponse.ResponseIDs.SetHeatMode.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(bodyType)
        this.writeInt32LE(heatMode)
        unit.write(this.toBuffer())
        return this
    }
}
