/*
 * Parses a system alerts reply into unique, non-blank alert strings. The reply holds one counted
 * block, then a pump block with one per-pump count shared by all pumps, then three more counted
 * blocks. Every read is checked against the payload end, so a bad count or length throws instead
 * of overrunning.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLMessage

internal object SystemAlertsMessage {

	const val RESPONSE_ID = 12583

	fun decode(msg: Inbound): SLSystemAlertsData {
		val alerts = mutableListOf<String>()
		require(msg.dataLength >= 0 && msg.dataLength <= msg.length - 8) { "Truncated system alerts response" }
		// payload starts after the 8-byte header
		val endOffset = 8 + msg.dataLength

		readAlerts(endOffset, msg, alerts, readCount(endOffset, msg))

		val pumpCount = readCount(endOffset, msg)
		val alertsPerPump = readInt(endOffset, msg)
		// The product is taken as a Long, so 70000 pumps times 70000 alerts cannot overflow Int
		// and slip past the check.
		require(alertsPerPump >= 0 && pumpCount.toLong() * alertsPerPump <= (endOffset - msg.readOffset) / Int.SIZE_BYTES) { "Invalid pump alert count" }
		repeat(pumpCount) {
			readAlerts(endOffset, msg, alerts, alertsPerPump)
		}

		repeat(3) {
			readAlerts(endOffset, msg, alerts, readCount(endOffset, msg))
		}

		// distinct keeps the first occurrence of each alert, in order.
		return SLSystemAlertsData(msg.senderId, alerts.distinct())
	}

	private fun readInt(endOffset: Int, msg: Inbound): Int {
		require(endOffset - msg.readOffset >= Int.SIZE_BYTES) { "Truncated system alerts response" }
		return msg.readInt32LE()
	}

	private fun readCount(endOffset: Int, msg: Inbound): Int {
		val count = readInt(endOffset, msg)
		// Each entry needs at least four bytes, so a count above the remaining words is rejected.
		require(count >= 0 && count <= (endOffset - msg.readOffset) / Int.SIZE_BYTES) { "Invalid system alert count" }
		return count
	}

	private fun readAlerts(endOffset: Int, msg: Inbound, alerts: MutableList<String>, count: Int) {
		repeat(count) {
			// A zero flag word marks an empty slot with no string after it.
			if (readInt(endOffset, msg) != 0) {
				require(endOffset - msg.readOffset >= Int.SIZE_BYTES) { "Truncated system alert text" }
				val length = msg.smartBuffer.readInt32LE(msg.readOffset)
				require(length >= 0 && length <= endOffset - msg.readOffset - Int.SIZE_BYTES) { "Invalid system alert text length" }
				// The string is padded for alignment, so its padded size must fit too.
				require(length.toLong() + SLMessage.slackForAlignment(length) <= endOffset - msg.readOffset - Int.SIZE_BYTES) { "Truncated system alert text" }
				val text = msg.readSLString().trim('\u0000', ' ', '\r', '\n')
				if (text.isNotBlank()) {
					alerts.add(text)
				}
			}
		}
	}
}
