/*
 * Sends chemistry queries: a current-status request and a history request bounded by two
 * date-times. Each one is serialised and written to the connection straight away.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.ChemMessageResponse

import kotlinx.datetime.LocalDateTime

class ChemCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendGetChemStatusMessage(senderId: Int? = null): ChemCommands {
        action = ChemMessageResponse.ResponseIDs.GetChemicalData.id - 1
        this.createBaseMessage(senderId)
        // A single zero field is the whole status payload.
        this.writeInt32LE(0)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetChemHistoryMessage(fromTime: LocalDateTime, toTime: LocalDateTime, senderId: Int? = null): ChemCommands {
        action = ChemMessageResponse.ResponseIDs.HistoryDataPending.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(0)
        this.writeSLDateTime(fromTime)
        this.writeSLDateTime(toTime)
        // The trailing field is the sender id passed here, or the instance's own when that is
        // null.
        this.writeInt32LE(senderId ?: this.senderId)
        unit.write(toBuffer())
        return this
    }
}
