/*
 * Wraps three chlorinator requests to the unit as suspend calls that each return the unit's reply.
 * Each method registers a one-shot listener for a named reply event, then sends the request
 * through the controller's chlor object and logs the outgoing message. It then keeps reading
 * socket responses until that listener resumes the continuation. All three share one
 * UnitConnection and the chlor object taken from its controller at construction. Because the
 * listener is registered before the request is sent, it is in place before any reply is read.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.config.SLIntellichlorData
import kotlin.coroutines.resume

/**
 * Chlor is Module for managing the chemical aspects of VelroMex
 * @property unitConnection the UnitConnection managing the connection to the unit
 */
class Chlor(private val unitConnection: UnitConnection) {
    companion object {
        private const val TAG = "Chlor"
    }

    /**
     * Read once when the module is built, so every call goes through this same chlor object.
     */
    private val chlor = unitConnection.controller.chlor

    /**
     * Sets the chlor output as the given outputs as a coroutine
     * @param poolOutput percent output for the pool
     * @param spaOutput percent output for the spa
     * @param senderId client provided id that will be echoed back
     * @return set value response
     */
    suspend fun setIntellichlorOutputAsync(poolOutput: Int, spaOutput: Int, senderId: Int?): SLSimpleBoolData =
            unitConnection.handleSuspendErrors { cont ->
                unitConnection.once("setIntellichlorConfig") {
                    Logger.i(TAG) { "received setIntellichlorConfig event" }
                    // The payload is cast directly, so a payload of another type throws
                    // ClassCastException instead of resuming.
                    cont.resume(it as SLSimpleBoolData)
                }
                // A null senderId is logged as 0 but passed to the send call unchanged.
                Logger.i(TAG) { "[${senderId ?: 0}] sending set intellichlor output command: controllerId: ${unitConnection.controllerId}, poolOutput: $poolOutput, spaOutput: $spaOutput" }
                val msg = chlor.sendSetChlorOutputMessage(poolOutput, spaOutput, senderId)
                unitConnection.toLogEmit(msg, "out")
                // Each pass reads one socket response, and the loop ends only after the listener
                // above has resumed cont.
                while (!cont.isCompleted) {
                    unitConnection.waitToReadSocketResponse()
                }
            }

    /**
     * Gets the intellichlor config as a coroutine
     * @param senderId client provided id that will be echoed back
     * @return intellichlor config
     */
    suspend fun getIntellichlorConfigAsync(senderId: Int?): SLIntellichlorData =
            unitConnection.handleSuspendErrors { cont ->
                unitConnection.once("intellichlorConfig") {
                    Logger.i(TAG) { "received intellichlorConfig event" }
                    // Resumes with the full config object rather than a simple bool reply.
                    cont.resume(it as SLIntellichlorData)
                }
                Logger.i(TAG) { "[${senderId ?: 0}] sending salt cell config query: controllerId: ${unitConnection.controllerId}" }
                val msg = chlor.sendGetSaltCellConfigMessage(senderId)
                unitConnection.toLogEmit(msg, "out")
                while (!cont.isCompleted) {
                    unitConnection.waitToReadSocketResponse()
                }
            }

    /**
     * Enables or disables the salt cell as a coroutine
     * @param isActive whether the salt cell should be active
     * @param senderId client provided id that will be echoed back
     * @return set value response
     */
    suspend fun setIntellichlorIsActiveAsync(isActive: Boolean, senderId: Int?): SLSimpleBoolData =
            unitConnection.handleSuspendErrors { cont ->
                unitConnection.once("intellichlorIsActive") {
                    Logger.i(TAG) { "received intellichlorIsActive event" }
                    cont.resume(it as SLSimpleBoolData)
                }
                Logger.i(TAG) { "[${senderId ?: 0}] sending salt cell enable query: controllerId: ${unitConnection.controllerId}" }
                // isActive chooses between enabling and disabling the salt cell, and the reply
                // comes back as a simple bool.
                val msg = chlor.sendSetSaltCellEnableMessage(isActive, senderId)
                unitConnection.toLogEmit(msg, "out")
                while (!cont.isCompleted) {
                    unitConnection.waitToReadSocketResponse()
                }
            }
}
