/*
 * Sends circuit commands: full circuit settings, on/off state, a light command and run time. Each
 * method sets the action, starts a message and writes little-endian 32-bit fields led by the
 * controller id, then writes the buffer to the connection. The two circuit-setting methods also
 * call encode() before serialising.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.data.LightCommands
import com.velromex.messages.config.CircuitMessageResponse

// Circuit toggles, naming, lights, and run-times.
class CircuitCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendSetCircuitMessage(
        circuitId: Int,
        nameIndex: Int,
        circuitFunction: Int,
        circuitInterface: Int,
        freeze: Boolean,
        colorPos: Int,
        senderId: Int? = null
    ): CircuitCommands {
        action = CircuitMessageResponse.ResponseIDs.SetCircuitInfo.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(controllerId)
        // circuit ids are sent offset by 499
        this.writeInt32LE(circuitId + 499)
        // Name indexes below 102 drop by 1 and the rest drop by 99, so 5 is sent as 4 and 105 as
        // 6.
        this.writeInt32LE(if (nameIndex < 102) nameIndex - 1 else nameIndex - 99)
        this.writeInt32LE(circuitFunction)
        this.writeInt32LE(circuitInterface)
        this.writeInt32LE(if (freeze) 1 else 0)  //freezePermission
        this.writeInt32LE(colorPos)
        this.encode()
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetCircuitStateMessage(circuitId: Int, circuitState: Boolean, senderId: Int? = null): CircuitCommands {
        action = CircuitMessageResponse.ResponseIDs.SetCircuitState.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(controllerId)
        // Same 499 offset as in sendSetCircuitMessage: circuit 1 goes out as 500.
        this.writeInt32LE(circuitId + 499)
        this.writeInt32LE(if (circuitState) 1 else 0)
        this.encode()
        unit.write(this.toBuffer())
        return this
    }

    fun sendIntellibriteMessage(command: LightCommands, senderId: Int? = null): CircuitCommands {
        action = CircuitMessageResponse.ResponseIDs.SetLightState.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // Only the light command's id is sent; no circuit id is included.
        this.writeInt32LE(command.id)
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetCircuitRuntimeMessage(circuitId: Int, runTime: Int, senderId: Int? = null): CircuitCommands {
        action = CircuitMessageResponse.ResponseIDs.SetCircuitRunTime.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // The circuit id again carries the 499 offset, so callers pass the unoffset id.
        this.writeInt32LE(circuitId + 499)
        this.writeInt32LE(runTime)
        unit.write(this.toBuffer())
        return this
    }
}
