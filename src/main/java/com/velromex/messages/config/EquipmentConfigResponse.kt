/*
 * Groups fixed message identifiers under one object, pairing each named request, reply or
 * acknowledgement with its integer code.
 */
package com.velromex.messages.config

object EquipmentConfigResponse {

    /**
     * The enum defines no lookup from a number to its constant, so finding one means scanning
     * values() and comparing id.
     */
    enum class ResponseIDs (val id: Int) {
        GetSystemTime(8111),
        SetSystemTime(8113),
        WeatherForecastChanged(9806),
        WeatherForecastAck(9808),
        GetHistoryData(12502),
        GetCircuitDefinitions(12511),
        GetEquipmentState(12527),
        GetControllerConfig(12533),
        HistoryDataPending(12535),
        NumCircuitNames(12559),
        AsyncCircuitNames(12560),
        GetCircuitNames(12562),
        GetCustomNamesAck(12563),
        SetCustomNameAck(12565),
        /**
         * The get, set and set-acknowledgement codes for equipment configuration run consecutively
         * from 12567 to 12569.
         */
        GetEquipmentConfiguration(12567),
        SetEquipmentConfiguration(12568),
        SetEquipmentConfigurationAck(12569),
        SetTemperatureCalibration(12570),
        SetTemperatureCalibrationAck(12571),
        CancelDelay(12581),
        SystemAlerts(SystemAlertsMessage.RESPONSE_ID),
    }
}
