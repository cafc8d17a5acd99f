/*
 * Sends circuit and light commands to the controller over a shared UnitConnection, and in the
 * suspend variants waits for the reply. Each async method first registers a one-shot listener for
 * a named event. It then builds the message with the controller's circuit command helper, logs it
 * as outgoing, and keeps reading socket responses until the listener resumes the continuation with
 * the reply. The listener is in place before the send and the read loop, so the reply processed by
 * that loop finds it. sendSetCircuit sends the same set-circuit message without waiting.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.data.LightCommands
import com.velromex.messages.CircuitCommands
import com.velromex.messages.SLSimpleBoolData
import kotlin.coroutines.resume

class Circuit(private val unitConnection: UnitConnection) {

    /**
     * Taken once at construction, so every call uses the command helper of the controller the
     * connection held at that moment.
     */
    private val circuits: CircuitCommands = unitConnection.controller.circuits

    companion object {
        private const val TAG = "Circuit"
    }

    suspend fun sendLightCommandAsync(command: LightCommands, senderId: Int?): SLSimpleBoolData {
        // The block gets the object that `it` names, which is completed through resume; the
        // SLSimpleBoolData it carries becomes this method's return value.
        return unitConnection.handleSuspendErrors<SLSimpleBoolData> {
            unitConnection.once("sentLightCommand") { boolData ->
                Logger.i(TAG) { "received sentLightCommand event" }
                // The event payload is cast straight to SLSimpleBoolData, so a payload of another
                // type throws inside the listener instead of completing the call.
                it.resume(boolData as SLSimpleBoolData)
            }
            // A null senderId is logged as 0, but the message builder still receives the null
            // itself.
            Logger.i(TAG) { "[${senderId ?: 0}] sending light command: controllerId: ${unitConnection.controllerId}, command: ${command.id}..." }
            val msg = circuits.sendIntellibriteMessage(command,
                    senderId)
            unitConnection.toLogEmit(msg, "out")
            // No separate reader runs here: each call processes incoming data, and isCompleted
            // turns true only after that data fires the "sentLightCommand" listener. Replies to
            // other events are read and dispatched along the way. If the reply never arrives, the
            // loop keeps reading.
            while (!it.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }
    }

    suspend fun setCircuitRuntimeByIdAsync(circuitId: Int, runTime: Int, senderId: Int?): SLSimpleBoolData {
        return unitConnection.handleSuspendErrors<SLSimpleBoolData> {
            // The event name must match the one the connection emits for this reply, or the loop
            // below never ends.
            unitConnection.once("setCircuitRuntimeById") { boolData ->
                Logger.i(TAG) { "received setCircuitRuntimeById event" }
                it.resume(boolData as SLSimpleBoolData)
            }
            Logger.i(TAG) { "[${senderId ?: 0}] sending set circuit runtime command for circuitId: $circuitId, runTime: $runTime..." }
            val msg = circuits.sendSetCircuitRuntimeMessage(circuitId, runTime, senderId)
            unitConnection.toLogEmit(msg, "out")
            while (!it.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }
    }

    suspend fun setCircuitAsync(circuitId: Int,
                                nameIndex: Int,
                                circuitFunction: Int,
                                circuitInterface: Int,
                                freeze: Boolean,
                                colorPos: Int,
                                senderId: Int?): SLSimpleBoolData {
        return unitConnection.handleSuspendErrors<SLSimpleBoolData> {
            unitConnection.once("circuit") { boolData ->
                Logger.i(TAG) { "received circuit event" }
                it.resume(boolData as SLSimpleBoolData)
            }
            // Unlike the other methods, a null senderId is logged as the connection's own
            // senderId, not 0.
            Logger.i(TAG) { "[${senderId ?: unitConnection.senderId}] sending set circuit command: controllerId: ${unitConnection.controllerId}," +
                    "circuitId: $circuitId, nameIndex: $nameIndex circuitFunc: $circuitFunction circInterface: $circuitInterface freeze: $freeze colorPos: $colorPos..." }
            val msg = circuits.sendSetCircuitMessage(circuitId,
                    nameIndex,
                    circuitFunction,
                    circuitInterface,
                    freeze,
                    colorPos,
                    senderId)
            unitConnection.toLogEmit(msg, "out")
            while (!it.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }
    }

    /**
     * Builds the same message as setCircuitAsync but registers no listener and does not read the
     * socket, so it returns right after sending and gives no reply.
     */
    fun sendSetCircuit(circuitId: Int,
                       nameIndex: Int,
                       circuitFunction: Int,
                       circuitInterface: Int,
                       freeze: Boolean,
                       colorPos: Int,
                       senderId: Int?) {
        Logger.i(TAG) { "[${senderId ?: unitConnection.senderId}] sending set circuit command without waiting for ack: controllerId: ${unitConnection.controllerId}," +
                " circuitId: $circuitId, nameIndex: $nameIndex circuitFunc: $circuitFunction circInterface: $circuitInterface freeze: $freeze colorPos: $colorPos..." }
        val msg = circuits.sendSetCircuitMessage(circuitId,
                nameIndex,
                circuitFunction,
                circuitInterface,
                freeze,
                colorPos,
                senderId)
        unitConnection.toLogEmit(msg, "out")
    }

    suspend fun setCircuitStateAsync(
            circuitId: Int,
            circuitState: Boolean,
            senderId: Int?): SLSimpleBoolData {
        return unitConnection.handleSuspendErrors<SLSimpleBoolData> {
            // The circuitState Boolean goes straight to the message builder; the reply is a simple
            // boolean acknowledgement, not the circuit's new state.
            unitConnection.once("circuitStateChanged") { boolData ->
                Logger.i(TAG) { "received circuitStateChanged event" }
                it.resume(boolData as SLSimpleBoolData)
            }
            Logger.i(TAG) { "[${senderId ?: 0}] sending set circuit state command: controllerId: ${unitConnection.controllerId}," +
                    " circuitId: $circuitId, circuitState: $circuitState..." }
            val msg = circuits.sendSetCircuitStateMessage(circuitId, circuitState, senderId)
            unitConnection.toLogEmit(msg, "out")
            // This is the same read loop as in the other async methods, and it ends only when
            // "circuitStateChanged" is emitted.
            while (!it.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }
    }
}
