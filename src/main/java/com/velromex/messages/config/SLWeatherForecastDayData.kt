/*
 * One forecast day: its time, high and low temperatures, and text.
 */
package com.velromex.messages.config

import kotlinx.datetime.LocalDateTime

data class SLWeatherForecastDayData(
	val dayTime: LocalDateTime,
	val highTemp: Int,
	val lowTemp: Int,
	val text: String,
)
