/*
 * Carries one weather forecast for a zip code: update times, current conditions, sunrise and
 * sunset, and a per-day list of forecasts, tagged with the sender id.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData
import kotlinx.datetime.LocalDateTime

data class SLWeatherForecastData(
	override val senderId: Number,
	val version: Int,
	val zip: String,
	val lastUpdate: LocalDateTime,
	val lastRequest: LocalDateTime,
	val dateText: String,
	val text: String,
	val currentTemperature: Int,
	val humidity: Int,
	val wind: String,
	val pressure: Int,
	val dewPoint: Int,
	val windChill: Int,
	val visibility: Int,
	val dayData: List<SLWeatherForecastDayData>,
	val sunrise: Int,
	val sunset: Int,
) : SLData
