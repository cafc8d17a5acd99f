/*
 * Builds and sends schedule requests over a unit connection. Each method sets the action code to
 * one less than the matching response id, builds the base message for the given sender, appends
 * little-endian 32-bit fields, writes the buffer to the unit immediately, and returns itself so
 * calls can be chained.
 */
package com.velromex.messages

import com.velromex.UnitConnection
import com.velromex.messages.config.ScheduleMessageResponse

class ScheduleCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {

  fun sendGetSchedulesMessage(schedType: Int, senderId: Int? = null): ScheduleCommands {
    this.action = ScheduleMessageResponse.ResponseIDs.GetSchedule.id - 1
    this.createBaseMessage(senderId)
    this.writeInt32LE(0)
    this.writeInt32LE(schedType)
    this.unit.write(this.toBuffer())
    return this
  }

  fun sendAddScheduleEventMessage(schedType: Int, senderId: Int? = null): ScheduleCommands {
    this.action = ScheduleMessageResponse.ResponseIDs.AddSchedule.id - 1
    this.createBaseMessage(senderId)
    this.writeInt32LE(0)
    this.writeInt32LE(schedType)
    this.unit.write(this.toBuffer())
    return this
  }

  fun sendDeleteScheduleEventMessage(schedId: Int, senderId: Int? = null): ScheduleCommands {
    this.action = ScheduleMessageResponse.ResponseIDs.DeleteSchedule.id - 1
    this.createBaseMessage(senderId)
    // Unlike the other schedule commands, which write 0 in this first field, delete writes the
    // controller id here.
    this.writeInt32LE(this.controllerId)
    // The schedule id goes on the wire offset by 0x2bb, so schedId 5 is sent as 704.
    this.writeInt32LE(schedId + 0x2bb)
    this.unit.write(this.toBuffer())
    return this
  }

  fun sendSetScheduleEventMessage(
    scheduleId: Int, circuitId: Int, startTime: Int, stopTime: Int, dayMask: Int, flags: Int, heatCmd: Int, heatSetPoint: Int,
    senderId: Int? = null
  ): ScheduleCommands {
    this.action = ScheduleMessageResponse.ResponseIDs.SetSchedule.id - 1
    this.createBaseMessage(senderId)
    this.writeInt32LE(0)
    this.writeInt32LE(scheduleId + 0x2bb)
    // The circuit id is offset by 0x1f3, so circuitId 6 is sent as 505; the remaining fields are
    // sent unchanged.
    this.writeInt32LE(circuitId + 0x1f3)
    this.writeInt32LE(startTime)
    this.writeInt32LE(stopTime)
    this.writeInt32LE(dayMask)
    this.writeInt32LE(flags)
    this.writeInt32LE(heatCmd)
    this.writeInt32LE(heatSetPoint)
    this.unit.write(this.toBuffer())
    return this
  }
}
