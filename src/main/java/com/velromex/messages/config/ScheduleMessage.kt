/*
 * Decodes schedule replies from an Inbound message into result objects by reading little-endian
 * 32-bit fields in order from its read position.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.SLSimpleNumberData

class ScheduleMessage {

	companion object {

		fun decodeGetScheduleMessage(msg: Inbound): SLScheduleData {
			val eventCount = msg.readUInt32LE()
			val data = mutableListOf<SLScheduleDatum>()
			for (i in 0 until eventCount) {
				// Wire ids carry a fixed offset, so a raw value of 700 yields schedule id 1;
				// circuit ids likewise subtract 499.
				val scheduleId = msg.readUInt32LE() - 699 // TODO: confirm that this is always bias by 699
				val circuitId = msg.readUInt32LE() - 499 // TODO: confirm that this is always bias by 499
				// Each record is eight 32-bit fields, and these reads must follow the wire order
				// exactly.
				val startTime = msg.decodeTime(msg.readUInt32LE())
				val stopTime = msg.decodeTime(msg.readUInt32LE())
				val dayMask = msg.readUInt32LE()
				val flags = msg.readUInt32LE()
				val heatCmd = msg.readUInt32LE()
				val heatSetPoint = msg.readUInt32LE()
				val event = SLScheduleDatum(
					scheduleId,
					circuitId,
					startTime,
					stopTime,
					dayMask,
					flags,
					heatCmd,
					heatSetPoint,
					msg.decodeDayMask(dayMask),
				)
				data.add(event)
			}
			return SLScheduleData(msg.senderId, data)
		}

		fun decodeAddSchedule(msg: Inbound): SLSimpleNumberData {
			val scheduleId = msg.readUInt32LE() - 699
			return SLSimpleNumberData(msg.senderId, scheduleId)
		}

		/**
		 * Delete and set replies have no payload read here, so receiving one reports success.
		 */
		fun decodeDeleteSchedule(msg: Inbound): SLSimpleBoolData = SLSimpleBoolData(msg.senderId, true)

		fun decodeSetSchedule(msg: Inbound): SLSimpleBoolData = SLSimpleBoolData(msg.senderId, true)

	}
}
