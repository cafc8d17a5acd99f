/*
 * Sends chlorinator commands: set pool and spa output, read the salt cell config, and enable or
 * disable the cell. Every payload opens with the controller id. Each method writes its message
 * immediately and returns itself.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.ChlorMessageResponse

// Intellichlor (IntelliChlor) chlorinator commands.
class ChlorCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendSetChlorOutputMessage(poolOutput: Int = 0, spaOutput: Int = 0, senderId: Int? = null): ChlorCommands {
        action = ChlorMessageResponse.ResponseIDs.SetIntellichlorConfig.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(poolOutput)
        this.writeInt32LE(spaOutput)
        // Two more zero fields follow the pool and spa outputs.
        this.writeInt32LE(0)
        this.writeInt32LE(0)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetSaltCellConfigMessage(senderId: Int? = null): ChlorCommands {
        action = ChlorMessageResponse.ResponseIDs.GetIntellichlorConfig.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetSaltCellEnableMessage(isActive: Boolean, senderId: Int? = null): ChlorCommands {
        action = ChlorMessageResponse.ResponseIDs.SetIntellichlorEnabled.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // The flag goes out as a 32-bit integer: true sends 1, false sends 0.
        this.writeInt32LE(if (isActive) 1 else 0)
        unit.write(this.toBuffer())
        return this
    }
}
