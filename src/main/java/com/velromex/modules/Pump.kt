/*
 * Sends pump commands over a shared unit connection and waits for each reply. Each call registers
 * a one-time handler for its reply event, sends and logs the message, then reads socket responses
 * until that handler resumes the call with the reply. The mutex lets only one request and its read
 * loop run at a time. Setting a speed first fetches the pump status to turn a circuit id into the
 * index the message needs.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.messages.PumpCommands
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.config.SLPumpStatusData
import kotlin.coroutines.resume
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Pump(
    private val unitConnection: UnitConnection,
) {
    private val pumps: PumpCommands = unitConnection.controller.pumps
    /**
     * A kotlinx Mutex is not reentrant, so code holding it must not call another method that locks
     * it.
     */
    private val pumpCommandMutex = Mutex()

    suspend fun getPumpStatusAsync(
        pumpId: Int,
        senderId: Int?,
    ): SLPumpStatusData =
        pumpCommandMutex.withLock {
            unitConnection.handleSuspendErrors {
                // The handler resumes only while the call is still active. The cast throws
                // ClassCastException if the event carries another type.
                unitConnection.once("getPumpStatus") { data ->
                    if (isActive) {
                        Logger.i(TAG) { "received getPumpStatus event" }
                        resume(data as SLPumpStatusData)
                    }
                }
                Logger.i(TAG) {
                    "[${senderId ?: 0}] sending get pump status command for pumpId: $pumpId controllerId: ${unitConnection.controllerId}, senderId: $senderId"
                }
                val msg = pumps.sendGetPumpStatusMessage(pumpId = pumpId, senderId = senderId)
                unitConnection.toLogEmit(msg, "out")
                // Keep reading socket responses until the event handler completes the continuation
                while (!isCompleted) {
                    unitConnection.waitToReadSocketResponse()
                }
            }
        }

    suspend fun setPumpSpeedAsync(
        pumpId: Int,
        circuitId: Int,
        speed: Int,
        isRPMs: Boolean,
        senderId: Int?,
    ): SLSimpleBoolData {
        // The status is fetched before this method takes the lock, because getPumpStatusAsync
        // locks the same non-reentrant mutex. Another command may run between this fetch and the
        // speed change.
        val status = getPumpStatusAsync(pumpId, senderId = senderId)

        // The speed message addresses the circuit by this index, not by circuitId.
        val circuitIndex = status.requireProtocolCircuitIndex(circuitId)

        return pumpCommandMutex.withLock {
            unitConnection.handleSuspendErrors {
                unitConnection.once("setPumpSpeed") { data ->
                    if (isActive) {
                        Logger.i(TAG) { "received setPumpSpeed event" }
                        resume(data as SLSimpleBoolData)
                    }
                }
                Logger.i(TAG) {
                    "[${senderId ?: 0}] sending set pump flow command for pumpId: $pumpId, circuitId: $circuitId, circuitIndex: $circuitIndex controllerId: ${unitConnection.controllerId}, setPoint: $speed, isRPMs: $isRPMs"
                }
                // The speed is sent as given, and isRPMs marks its unit.
                val msg = pumps.sendSetPumpSpeed(pumpId, circuitIndex, speed, isRPMs, senderId = senderId)
                unitConnection.toLogEmit(msg, "out")
                // Keep reading socket responses until the event handler completes the continuation
                while (!isCompleted) {
                    unitConnection.waitToReadSocketResponse()
                }
            }
        }
    }

    companion object {
        private const val TAG = "Pump"
    }
}

/*
 * Turns a pump circuit ID into its zero-based index in pumpCircuits, throwing
 * IllegalArgumentException when it is invalid.
 */
internal fun SLPumpStatusData.requireProtocolCircuitIndex(circuitId: Int): Int {
  require(circuitId > 0) { "Circuit ID must be positive." }
  // If an ID appears twice, the first match wins.
  val circuitIndex = pumpCircuits.indexOfFirst { it.circuitId == circuitId }
  require(circuitIndex >= 0) { "Circuit $circuitId is not configured for this pump." }
  return circuitIndex
}
