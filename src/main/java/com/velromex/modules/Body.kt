/*
 * Sends body set-point, cool set-point and heat-mode commands over a unit connection, and each
 * call suspends until its matching change event arrives. Each method first registers a one-shot
 * handler for the reply event, then logs and sends the message through the controller's bodies
 * object and emits it to the log. It then reads socket responses until the handler resumes the
 * continuation with the event's SLSimpleBoolData payload.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.data.BodyIndex
import com.velromex.data.HeatModes
import com.velromex.messages.SLSimpleBoolData
import kotlin.coroutines.resume

class Body(private val unitConnection: UnitConnection) {
  /**
   * Read once at construction, so every command goes through the bodies object the controller held
   * at that time.
   */
  private val bodies = unitConnection.controller.bodies

  suspend fun setSetPointAsync(
    bodyIndex: BodyIndex,
    temperature: Int,
    senderId: Int?
  ): SLSimpleBoolData {
    // The handler is registered before the command is sent, so a reply read in the loop below
    // already has a listener.
    return unitConnection.handleSuspendErrors { cont ->
      unitConnection.once("setPointChanged") { boolData ->
        Logger.i("received setPointChanged event", tag = TAG)
        // A payload of any other type throws ClassCastException here instead of resuming.
        cont.resume(boolData as SLSimpleBoolData)
      }

      Logger.i(
        messageString = "[${senderId ?: 0}] sending set point command: " +
            "controllerId: ${unitConnection.controllerId}, " +
            "bodyIndex: $bodyIndex " +
            "temperature: $temperature...",
        tag = TAG
      )
      val msg =
        bodies.sendSetPointMessage(bodyType = bodyIndex.id, temperature = temperature, senderId)
      unitConnection.toLogEmit(msg, "out")
      // A read may handle unrelated messages, so the wait only ends once this command's event has
      // resumed the continuation.
      while (!cont.isCompleted) {
        unitConnection.waitToReadSocketResponse()
      }
    }
  }

  suspend fun setCoolSetPointAsync(
    bodyIndex: BodyIndex,
    temperature: Int,
    senderId: Int?
  ): SLSimpleBoolData {
    return unitConnection.handleSuspendErrors { cont ->
      unitConnection.once("coolSetPointChanged") { boolData ->
        Logger.i("received coolSetPointChanged event", tag = TAG)
        cont.resume(boolData as SLSimpleBoolData)
      }

      Logger.i(
        messageString = "[${senderId ?: 0}] sending cool set point command: " +
            "controllerId: ${unitConnection.controllerId}, " +
            "bodyIndex: $bodyIndex " +
            "temperature: $temperature...",
        tag = TAG
      )
      // senderId is passed on unchanged, even when null, though the log above shows null as 0.
      val msg = bodies.sendCoolSetPointMessage(
        bodyType = bodyIndex.id,
        temperature = temperature,
        senderId
      )
      unitConnection.toLogEmit(msg, "out")
      while (!cont.isCompleted) {
        unitConnection.waitToReadSocketResponse()
      }
    }
  }

  suspend fun setHeatModeAsync(
    bodyIndex: BodyIndex,
    heatMode: HeatModes,
    senderId: Int?
  ): SLSimpleBoolData {
    return unitConnection.handleSuspendErrors { cont ->
      unitConnection.once("heatModeChanged") { boolData ->
        Logger.i("received heatModeChanged event", tag = TAG)
        cont.resume(boolData as SLSimpleBoolData)
      }

      Logger.i(
        messageString = "[${senderId ?: 0}] sending set heat mode command: " +
            "controllerId: ${unitConnection.controllerId}, " +
            "bodyIndex: $bodyIndex " +
            "heatMode: $heatMode...",
        tag = TAG
      )
      // Both the body and the heat mode are sent as their numeric id values.
      val msg = bodies.sendHeatModeMessage(
        bodyType = bodyIndex.id,
        heatMode = heatMode.id,
        senderId
      )
      unitConnection.toLogEmit(msg, "out")
      while (!cont.isCompleted) {
        unitConnection.waitToReadSocketResponse()
      }
    }
  }

  companion object {
    private const val TAG = "Body"
  }
}
