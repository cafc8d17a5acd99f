/*
 * Builds pump requests and writes them to the unit. Each request sets its action to the response
 * id minus one and writes the controller id and a zero-based pump index as 32-bit values. It then
 * sends the buffer and returns itself for chaining.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.PumpMessageResponse

class PumpCommands (unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendGetPumpStatusMessage(pumpId: Int, senderId: Int? = null): PumpCommands {
        this.action = PumpMessageResponse.ResponseIDs.PumpStatus.id - 1

        this.createBaseMessage(senderId)

        this.writeInt32LE(this.controllerId)
        this.writeInt32LE(pumpId - 1)

        this.unit.write(this.toBuffer())

        return this
    }

    fun sendSetPumpSpeed(
        pumpId: Int,
        circuitIndex: Int,
        speed: Int,
        isRPMs: Boolean? = null,
        senderId: Int? = null,
    ): PumpCommands {
        this.action = PumpMessageResponse.ResponseIDs.SetPumpSpeed.id - 1

        this.createBaseMessage(senderId)

        this.writeInt32LE(this.controllerId)
        this.writeInt32LE(pumpId - 1)
        this.writeInt32LE(circuitIndex)
        this.writeInt32LE(speed)
        // Without isRPMs, speeds of 400 or more are flagged as RPM, so 2000 gives 1 and 50 gives
        // 0.
        writeInt32LE(if (isRPMs ?: (speed >= 400)) 1 else 0)

        this.unit.write(this.toBuffer())

        return this
    }
}
