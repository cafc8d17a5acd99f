/*
 * Maps each reply action to the event name the modules wait for and the decoder of its payload.
 * UnitConnection's reader emits that event with the decoded payload; an action that is not listed
 * only gets its "hlAction-N" event.
 */
package com.velromex

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.config.ChemMessage
import com.velromex.messages.config.ChemMessageResponse
import com.velromex.messages.config.ChlorMessage
import com.velromex.messages.config.ChlorMessageResponse
import com.velromex.messages.config.CircuitMessage
import com.velromex.messages.config.CircuitMessageResponse
import com.velromex.messages.config.ConnectionMessage
import com.velromex.messages.config.ConnectionMessagesResponse
import com.velromex.messages.config.EquipmentConfigResponse
import com.velromex.messages.config.EquipmentConfigurationMessage
import com.velromex.messages.config.HeaterMessage
import com.velromex.messages.config.HeaterMessageResponse
import com.velromex.messages.config.PumpMessage
import com.velromex.messages.config.PumpMessageResponse
import com.velromex.messages.config.ScheduleMessage
import com.velromex.messages.config.ScheduleMessageResponse
import com.velromex.messages.config.SystemAlertsMessage
import com.velromex.messages.config.UserMessage
import com.velromex.messages.config.UserMessageResponse

/**
 * decode looks only at the message's action id and does nothing for ids missing from the table, so
 * adding a reply means adding one entry here. The decoder runs at lookup time, so an exception
 * from a decoder reaches decode's caller rather than any listener. The event strings are what
 * listeners subscribe to: renaming one here without renaming it where it is awaited leaves that
 * waiter without its reply. Replies whose ids are not keys, such as HistoryDataPending, which
 * EquipmentCommands answers first for a history request, produce no named event, while the data
 * that follows arrives under GetHistoryData as getHistoryData.
 */
internal object UnitEvents {
    /**
     * Ignores the payload and wraps the sender id with true, for replies where the reply itself is
     * the answer. For a SetSystemTime reply from sender 7 decode gives ("setSystemTime",
     * SLSimpleBoolData(7, true)). The flag is true for loginFailed, unknownCommand and
     * badParameter as well, so only the event name tells those outcomes apart from loggedIn or a
     * completed set.
     */
    private val accepted: (Inbound) -> Any? = { SLSimpleBoolData(it.senderId, true) }

    /**
     * Keys are reply action ids, one above the request action that EquipmentCommands sends, so a
     * request built as GetEquipmentState.id - 1 is answered under GetEquipmentState.id and emitted
     * as equipmentState. Each decoder takes the Inbound whose header decode has already read and
     * reads the payload from there on. Several keys are acknowledgement ids, such as
     * GetCustomNamesAck for getCustomNames or SetTemperatureCalibrationAck for
     * setTemperatureCalibration. Because mapOf keeps the last value for a repeated key, two
     * response enums sharing an id would silently leave only the later entry.
     */
    private val events: Map<Int, Pair<String, (Inbound) -> Any?>> = mapOf(
        ConnectionMessagesResponse.ResponseIDs.Challenge.id to ("challengeString" to ConnectionMessage::decodeChallengeResponse),
        ConnectionMessagesResponse.ResponseIDs.Login.id to ("loggedIn" to accepted),
        ConnectionMessagesResponse.ResponseIDs.LoginFailure.id to ("loginFailed" to accepted),
        ConnectionMessagesResponse.ResponseIDs.Ping.id to ("pong" to ConnectionMessage::decodePingClient),
        ConnectionMessagesResponse.ResponseIDs.UnknownCommand.id to ("unknownCommand" to accepted),
        ConnectionMessagesResponse.ResponseIDs.BadParameter.id to ("badParameter" to accepted),
        ConnectionMessagesResponse.ResponseIDs.Version.id to ("version" to ConnectionMessage::decodeVersionResponse),
        ConnectionMessagesResponse.ResponseIDs.AddClient.id to ("addClient" to ConnectionMessage::decodeAddClient),
        ConnectionMessagesResponse.ResponseIDs.RemoveClient.id to ("removeClient" to ConnectionMessage::decodeRemoveClient),
        ConnectionMessagesResponse.ResponseIDs.NotifyNeedWriteFlash.id to ("notifyNeedWriteFlash" to accepted),
        SystemAlertsMessage.RESPONSE_ID to ("systemAlerts" to SystemAlertsMessage::decode),
        EquipmentConfigResponse.ResponseIDs.WeatherForecastAck.id to ("weatherForecast" to EquipmentConfigurationMessage::decodeWeatherMessage),
        EquipmentConfigResponse.ResponseIDs.GetHistoryData.id to ("getHistoryData" to EquipmentConfigurationMessage::decodeGetHistory),
        EquipmentConfigResponse.ResponseIDs.NumCircuitNames.id to ("nCircuitNames" to EquipmentConfigurationMessage::decodeNCircuitNames),
        EquipmentConfigResponse.ResponseIDs.GetCircuitNames.id to ("circuitNames" to EquipmentConfigurationMessage::decodeCircuitNames),
        EquipmentConfigResponse.ResponseIDs.GetCircuitDefinitions.id to ("circuitDefinitions" to EquipmentConfigurationMessage::decodeCircuitDefinitions),
        EquipmentConfigResponse.ResponseIDs.GetControllerConfig.id to ("controllerConfig" to EquipmentConfigurationMessage::decodeControllerConfig),
        EquipmentConfigResponse.ResponseIDs.GetEquipmentConfiguration.id to ("equipmentConfiguration" to EquipmentConfigurationMessage::decodeGetEquipmentConfiguration),
        EquipmentConfigResponse.ResponseIDs.SetEquipmentConfiguration.id to ("setEquipmentConfiguration" to EquipmentConfigurationMessage::decodeSetEquipmentConfiguration),
        EquipmentConfigResponse.ResponseIDs.SetEquipmentConfigurationAck.id to ("setEquipmentConfigurationAck" to EquipmentConfigurationMessage::decodeSetEquipmentConfigurationAck),
        EquipmentConfigResponse.ResponseIDs.SetTemperatureCalibrationAck.id to ("setTemperatureCalibration" to EquipmentConfigurationMessage::decodeSetTemperatureCalibrationAck),
        EquipmentConfigResponse.ResponseIDs.GetCustomNamesAck.id to ("getCustomNames" to EquipmentConfigurationMessage::decodeCustomNames),
        EquipmentConfigResponse.ResponseIDs.SetCustomNameAck.id to ("setCustomName" to EquipmentConfigurationMessage::decodeSetCustomNameAck),
        EquipmentConfigResponse.ResponseIDs.GetEquipmentState.id to ("equipmentState" to EquipmentConfigurationMessage::decodeEquipmentStateResponse),
        EquipmentConfigResponse.ResponseIDs.GetSystemTime.id to ("getSystemTime" to EquipmentConfigurationMessage::decodeSystemTime),
        EquipmentConfigResponse.ResponseIDs.SetSystemTime.id to ("setSystemTime" to accepted),
        EquipmentConfigResponse.ResponseIDs.CancelDelay.id to ("cancelDelay" to accepted),
        HeaterMessageResponse.ResponseIDs.SetHeatSetPoint.id to ("setPointChanged" to HeaterMessage::decodeSetHeatSetPoint),
        HeaterMessageResponse.ResponseIDs.SetHeatMode.id to ("heatModeChanged" to HeaterMessage::decodeSetHeatModePoint),
        HeaterMessageResponse.ResponseIDs.SetCoolSetPoint.id to ("coolSetPointChanged" to HeaterMessage::decodeCoolSetHeatSetPoint),
        CircuitMessageResponse.ResponseIDs.SetCircuitInfo.id to ("circuit" to CircuitMessage::decodeSetCircuit),
        CircuitMessageResponse.ResponseIDs.SetCircuitState.id to ("circuitStateChanged" to CircuitMessage::decodeSetCircuitState),
        CircuitMessageResponse.ResponseIDs.SetCircuitRunTime.id to ("setCircuitRuntimeById" to CircuitMessage::decodeSetCircuitRunTime),
        CircuitMessageResponse.ResponseIDs.SetLightState.id to ("sentLightCommand" to CircuitMessage::decodeSetLight),
        PumpMessageResponse.ResponseIDs.PumpStatus.id to ("getPumpStatus" to PumpMessage::decodePumpStatus),
        PumpMessageResponse.ResponseIDs.SetPumpSpeed.id to ("setPumpSpeed" to PumpMessage::decodeSetPumpSpeed),
        ScheduleMessageResponse.ResponseIDs.GetSchedule.id to ("getScheduleData" to ScheduleMessage::decodeGetScheduleMessage),
        ScheduleMessageResponse.ResponseIDs.AddSchedule.id to ("addNewScheduleEvent" to ScheduleMessage::decodeAddSchedule),
        ScheduleMessageResponse.ResponseIDs.DeleteSchedule.id to ("deleteScheduleEventById" to ScheduleMessage::decodeDeleteSchedule),
        ScheduleMessageResponse.ResponseIDs.SetSchedule.id to ("setScheduleEventById" to ScheduleMessage::decodeSetSchedule),
        ScheduleMessageResponse.ResponseIDs.ScheduleChanged.id to ("scheduleChanged" to accepted),
        ChlorMessageResponse.ResponseIDs.GetIntellichlorConfig.id to ("intellichlorConfig" to ChlorMessage::decodeIntellichlorConfig),
        ChlorMessageResponse.ResponseIDs.SetIntellichlorEnabled.id to ("intellichlorIsActive" to ChlorMessage::decodeSetEnableIntellichlorConfig),
        ChlorMessageResponse.ResponseIDs.SetIntellichlorConfig.id to ("setIntellichlorConfig" to ChlorMessage::decodeSetIntellichlorConfig),
        ChemMessageResponse.ResponseIDs.GetChemicalData.id to ("chemicalData" to ChemMessage::decodeChemDataMessage),
        ChemMessageResponse.ResponseIDs.ChemicalHistoryData.id to ("getChemHistoryData" to ChemMessage::decodeChemHistoryMessage),
        UserMessageResponse.ResponseIDs.GetAllUsers.id to ("getAllUsers" to UserMessage::decodeGetAllUsersMessage),
        UserMessageResponse.ResponseIDs.SetUserPasswordById.id to ("setUserPasswordById" to UserMessage::decodeSetUserPasswordById),
    )

    /** The event and decoded payload of [msg], or null when its action has no event. */
    fun decode(msg: Inbound): Pair<String, Any?>? =
        events[msg.action]?.let { (event, decoder) -> event to decoder(msg) }
}
