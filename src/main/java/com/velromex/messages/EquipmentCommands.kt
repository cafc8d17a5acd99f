/*
 * Sends equipment requests: state, configuration, circuit names and definitions, custom names,
 * temperature calibration, delay cancelling, weather, history, alerts and the system clock. Each
 * method sets the action, starts a message, writes its little-endian 32-bit fields led by the
 * controller id (the two system time requests carry none), then writes the buffer to the
 * connection and returns itself.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.EquipmentConfigResponse
import com.velromex.messages.config.RawData
import kotlinx.datetime.LocalDateTime

/**
 * The senderId given here is the default. Each send method's own senderId parameter shadows the
 * property and is passed to createBaseMessage, and only sendGetHistoryMessage falls back to the
 * property explicitly. Every method follows the same order: set action, start the message, write
 * the fields, and write the buffer to the connection last. Reordering these steps changes what
 * reaches the adapter.
 */
class EquipmentCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {
    fun sendGetEquipmentStateMessage(senderId: Int? = null): EquipmentCommands {
        // A request's action is its reply's id minus one, and UnitEvents keys the answer by the
        // reply id itself.
        action = EquipmentConfigResponse.ResponseIDs.GetEquipmentState.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetControllerConfigMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetControllerConfig.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetEquipmentConfigurationMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetEquipmentConfiguration.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    /**
     * Sends the raw arrays in the order the configuration reply carries them, then showAlarms.
     */
    fun sendSetEquipmentConfigurationMessage(data: RawData, showAlarms: Int, senderId: Int? = null): EquipmentCommands {
        // The request uses the acknowledgement id minus one, so the answer is the
        // setEquipmentConfigurationAck event rather than setEquipmentConfiguration.
        action = EquipmentConfigResponse.ResponseIDs.SetEquipmentConfigurationAck.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // There are ten arrays, and their order must match what the configuration reply carries.
        // On the reading side, readSLArray takes each entry as one unsigned byte after an int32
        // length.
        this.writeSLArray(data.highSpeedCircuitData.toIntArray())
        this.writeSLArray(data.valveData.toIntArray())
        this.writeSLArray(data.remoteData.toIntArray())
        this.writeSLArray(data.heaterConfigData.toIntArray())
        this.writeSLArray(data.delayData.toIntArray())
        this.writeSLArray(data.macroData.toIntArray())
        this.writeSLArray(data.miscData.toIntArray())
        this.writeSLArray(data.lightData.toIntArray())
        this.writeSLArray(data.pumpData.toIntArray())
        this.writeSLArray(data.sgData.toIntArray())
        this.writeInt32LE(showAlarms)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetNumCircuitNamesMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.NumCircuitNames.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    /**
     * index and count follow the controller id as two more int32 fields. The total to page through
     * comes from the NumCircuitNames request.
     */
    fun sendGetCircuitNamesMessage(index: Int, count: Int, senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetCircuitNames.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(index)
        this.writeInt32LE(count)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetCircuitDefinitionsMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetCircuitDefinitions.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetCustomNamesMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetCustomNamesAck.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetCustomNameMessage(idx: Int, name: String, senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.SetCustomNameAck.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(idx)
        // The name is written as a length-prefixed string, the counterpart of readSLString.
        this.writeSLString(name)
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetTemperatureCalibrationMessage(airTemp: Int, poolTemp: Int, spaTemp: Int, senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.SetTemperatureCalibrationAck.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // The three calibrations go in the order air, pool, spa, and the positional parameters
        // must keep that order.
        this.writeInt32LE(airTemp)
        this.writeInt32LE(poolTemp)
        this.writeInt32LE(spaTemp)
        unit.write(this.toBuffer())
        return this
    }

    fun sendCancelDelayMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.CancelDelay.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetWeatherMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.WeatherForecastAck.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetHistoryMessage(fromTime: LocalDateTime, toTime: LocalDateTime, senderId: Int? = null): EquipmentCommands {
        // HistoryDataPending answers the request first; the data follows as GetHistoryData.
        action = EquipmentConfigResponse.ResponseIDs.HistoryDataPending.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeSLDateTime(fromTime)
        this.writeSLDateTime(toTime)
        // The sender id is written again at the end of the payload: the explicit argument if
        // given, otherwise the instance's. sendGetHistoryMessage(from, to) with no sender
        // therefore appends this.senderId.
        this.writeInt32LE(senderId ?: this.senderId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetSystemAlertsMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.SystemAlerts.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendGetSystemTimeMessage(senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.GetSystemTime.id - 1
        // The controller id is left out here, so the message is just the header.
        this.createBaseMessage(senderId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendSetSystemTimeMessage(dt: LocalDateTime, shouldAdjustForDST: Boolean, senderId: Int? = null): EquipmentCommands {
        action = EquipmentConfigResponse.ResponseIDs.SetSystemTime.id - 1
        this.createBaseMessage(senderId)
        // The date and time come first, with no controller id before them, then the DST choice as
        // an int32 of 1 or 0.
        this.writeSLDateTime(dt)
        this.writeInt32LE(if (shouldAdjustForDST) 1 else 0)
        unit.write(this.toBuffer())
        return this
    }
}
