/*
 * Maps each schedule reply kind to its numeric message id.
 */
package com.velromex.messages.config

object ScheduleMessageResponse {

	enum class ResponseIDs(val id: Int) {
		ScheduleChanged(12501),
		GetSchedule(12543),
		AddSchedule(12545),
		DeleteSchedule(12547),
		SetSchedule(12549),
	}
}
