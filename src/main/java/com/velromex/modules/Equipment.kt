/*
 * Runs request and response exchanges with the controller's equipment over a UnitConnection. Each
 * method registers a one-shot listener for a named event, sends a request through the controller's
 * equipment object and logs it as outgoing. It then keeps reading socket responses until the
 * listener resumes the continuation supplied by handleSuspendErrors with the typed payload. All
 * methods share the connection's event listeners, and the listener is always registered before the
 * request is sent, so a reply read in the loop already has a handler. Only the system alerts
 * request is serialized by a mutex, and getAllCircuitNamesAsync chains two round trips, fetching
 * the count first.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.config.SLCircuitNamesData
import com.velromex.messages.config.SLControllerConfigData
import com.velromex.messages.config.SLEquipmentConfigurationData
import com.velromex.messages.config.SLEquipmentStateData
import com.velromex.messages.config.SLGetCustomNamesData
import com.velromex.messages.config.SLHistoryData
import com.velromex.messages.config.SLSystemAlertsData
import com.velromex.messages.config.SLSystemTimeData
import com.velromex.messages.config.SLWeatherForecastData
import kotlin.coroutines.resume
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Exposes suspend calls that each turn one outgoing equipment message into one awaited response
 * value.
 */
class Equipment internal constructor(
	internal val unitConnection: UnitConnection
) {
	/**
	 * The controller's equipment object, used by every method below to build and send its request.
	 */
	internal val equipment = unitConnection.controller.equipment

	companion object {
		private const val TAG = "Equipment"
	}

	/**
	 * Guards getSystemAlertsAsync only. The other methods take no lock, so concurrent calls of the
	 * same kind each add a "once" listener under the same event name.
	 */
	private val alertsMutex = Mutex()

	/**
	 * Sends a GetSystemAlerts message to the SL adapter and suspends until an systemAlerts message is received.
	 * @param senderId an id that will be echoed back in the response
	 * @return the [SLSystemAlertsData]
	 */
	suspend fun getSystemAlertsAsync(senderId: Int? = null): SLSystemAlertsData {
		// A second alerts request waits here until the first has finished. This keeps two pending
		// listeners from competing for one systemAlerts event.
		return alertsMutex.withLock {
			unitConnection.handleSuspendErrors { continuation ->
				val eventListener: (Any?) -> Unit = {
					// Only resume while the continuation is still active
					if (continuation.isActive) {
						// The payload is cast directly, so an event carrying any other type throws
						// inside the listener.
						continuation.resume(it as SLSystemAlertsData)
					}
				}
				unitConnection.once("systemAlerts", eventListener)
				// If the caller is cancelled, this drops the listener so no stale handler is left
				// waiting for a later systemAlerts event.
				continuation.invokeOnCancellation {
					unitConnection.removeListener("systemAlerts", eventListener)
				}

				try {
					val msg = equipment.sendGetSystemAlertsMessage(senderId)
					unitConnection.toLogEmit(msg, "out")

					// The loop tests isActive rather than isCompleted. isActive turns false on
					// resume and on cancellation alike, so either one ends the reading.
					while (continuation.isActive) {
						unitConnection.waitToReadSocketResponse()
					}
				} catch (e: Throwable) {
					// On any failure from sending or reading, the listener is removed before the
					// error is rethrown, so the event name is left without this handler.
					unitConnection.removeListener("systemAlerts", eventListener)
					throw e
				}

				// Clears the listener on the normal path as well, matching the cleanup in the
				// catch block.
				unitConnection.removeListener("systemAlerts", eventListener)
			}
		}
	}

	/**
	 * Request that the system time be set the provided date.
	 * @param date the date to set the system time to.  LocalDateTime(time) is assumed to be in system time zone.
	 * @param shouldAdjustForDST should the provided time be adjusted to DST if required.
	 * @param senderId an id that will be echoed back in the response
	 * @return an [SLSimpleBoolData] indicating the result of the operation
	 */
	suspend fun setSystemTimeAsync(
		date: LocalDateTime,
		shouldAdjustForDST: Boolean,
		senderId: Int?
	): SLSimpleBoolData {
		// Unlike the alerts call, this listener resumes without an isActive check, and there is no
		// mutex or cancellation handler.
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("setSystemTime") {
				Logger.i("received setSystemTime event", tag = TAG)
				continuation.resume(it as SLSimpleBoolData)
			}
			Logger.i("[${senderId ?: 0}] sending set system time command...", tag = TAG)
			val msg = equipment.sendSetSystemTimeMessage(date, shouldAdjustForDST, senderId)
			unitConnection.toLogEmit(msg, "out")

			// isCompleted is true after a resume or a cancellation, so each reads at least one
			// socket response unless the continuation has already ended.
			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Request that the forecast
	 * @param senderId an id that will be echoed back in the response
	 * @return an [SLWeatherForecastData]
	 */
	suspend fun getWeatherForecastAsync(senderId: Int?): SLWeatherForecastData {
		// Follows the same register, send, log, read-until-complete sequence as
		// setSystemTimeAsync.
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("weatherForecast") {
				Logger.i("received weatherForecast event", tag = TAG)
				continuation.resume(it as SLWeatherForecastData)
			}
			Logger.i("[${senderId ?: 0}] requesting weather forecast", tag = TAG)
			val msg = equipment.sendGetWeatherMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Request that the history
	 * @param from start of the range, one day ago when null
	 * @param to end of the range, now when null
	 * @param senderId an id that will be echoed back in the response
	 * @return an [SLHistoryData]
	 */
	suspend fun getHistoryDataAsync(from: LocalDateTime?, to: LocalDateTime?, senderId: Int?): SLHistoryData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("getHistoryData") {
				Logger.i("received getHistoryData event", tag = TAG)
				continuation.resume(it as SLHistoryData)
			}
			// Two separate Clock readings are taken, so "now" and the one-day-ago instant can
			// differ by the time between the calls.
			val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
			// The day is subtracted from the instant before converting to local time, so exactly
			// 24 hours pass even across a DST change. For example, a call at 12:00 local with both
			// bounds null gives from as 12:00 yesterday and to as 12:00 today, or 11:00 or 13:00
			// yesterday if the clocks shifted.
			val oneDayAgo = (Clock.System.now() - 1.toDuration(DurationUnit.DAYS)).toLocalDateTime(TimeZone.currentSystemDefault())
			// These locals shadow the parameters, so only the defaulted values reach the log line
			// and the message.
			val from = from ?: oneDayAgo
			val to = to ?: now
			Logger.i("[${senderId ?: 0}] requesting history data from $from to $to", tag = TAG)
			val msg = equipment.sendGetHistoryMessage(from, to, senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Sends a GetEquipmentState message to the SL adapter and suspends until an equipmentState message is received.
	 * @param senderId an id that will be echoed back in the response
	 * @return the SLEquipmentStateData
	 */
	suspend fun getEquipmentStateAsync(senderId: Int?): SLEquipmentStateData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("equipmentState") { equipmentState ->
				if(continuation.isActive) {
					Logger.i("received equipmentState event", tag = TAG)
					continuation.resume(equipmentState as SLEquipmentStateData)
				}
			}
			Logger.i("[${senderId ?: 0}] sending pool status query...", tag = TAG)
			val msg = equipment.sendGetEquipmentStateMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Gets all of the circuit names (and the requesting of the count, then in turn sending that result to [getCircuitNamesAsync])
	 * @param senderId an id that will be echoed back in the response
	 * @return an SLCircuitNamesData
	 */
	suspend fun getAllCircuitNamesAsync(senderId: Int?): SLCircuitNamesData {
		// Makes two full round trips in order. The count from the first becomes the size for the
		// second, so a count of 0 asks for zero names.
		val nCircuitNames = getNCircuitNamesAsync(senderId)
		return getCircuitNamesAsync(nCircuitNames, senderId)
	}

	/**
	 * Sends a GetNumberOfCircuitNames message to the SL adapter and suspends until an nCircuitNames message is received with the count of circuit names (used in [getAllCircuitNamesAsync]).
	 * @param senderId an id that will be echoed back in the response
	 * @return the number of registered circuit names
	 */
	suspend fun getNCircuitNamesAsync(senderId: Int?): Int {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("nCircuitNames") {
				Logger.i("received nCircuitNames event", tag = TAG)
				// The nCircuitNames payload is expected to be a plain Int. Any other type fails
				// the cast inside the listener.
				continuation.resume(it as Int)
			}
			Logger.i("[${senderId ?: 0}] sending get n circuit names query...", tag = TAG)
			val msg = equipment.sendGetNumCircuitNamesMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Sends a GetCircuitNames message to the SL adapter and suspends until an circuitNames message is received containing the circuit names.
	 * @param size the number of circuit names to request
	 * @param senderId an id that will be echoed back in the response
	 * @return an SLCircuitNamesData containing the names
	 */
	suspend fun getCircuitNamesAsync(size: Int, senderId: Int?): SLCircuitNamesData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("circuitNames") {
				Logger.i("received circuitNames event", tag = TAG)
				continuation.resume(it as SLCircuitNamesData)
			}

			Logger.i("[${senderId ?: 0}] sending get circuit names query...", tag = TAG)
			// The first argument is always 0. Only size changes with the caller.
			val msg = equipment.sendGetCircuitNamesMessage(0, size, senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Sends a GetCircuitDefinitions message to the SL adapter and suspends until an circuitDefinitions message is received with the definition data.
	 * @param senderId an id that will be echoed back in the response
	 * @return an SLCircuitNamesData containing the names and definitions
	 */
	suspend fun getCircuitDefinitionsAsync(senderId: Int?): SLCircuitNamesData {
		// Resolves to the same SLCircuitNamesData type as getCircuitNamesAsync, but it is fed by
		// the circuitDefinitions event.
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("circuitDefinitions") {
				Logger.i("received circuitDefinitions event", tag = TAG)
				continuation.resume(it as SLCircuitNamesData)
			}

			Logger.i("[${senderId ?: 0}] sending get circuit definitions query...", tag = TAG)
			val msg = equipment.sendGetCircuitDefinitionsMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Sends a GetEquipmentConfiguration message to the SL adapter and suspends until an equipmentConfiguration message is received with the configuration data.
	 * @param senderId an id that will be echoed back in the response
	 * @return an SLEquipmentConfigurationData
	 */
	suspend fun getEquipmentConfigurationAsync(senderId: Int?): SLEquipmentConfigurationData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("equipmentConfiguration") {
				Logger.i("received equipmentConfiguration event", tag = TAG)
				continuation.resume(it as SLEquipmentConfigurationData)
			}

			Logger.i("[${senderId ?: 0}] sending equipment configuration query...", tag = TAG)
			val msg = equipment.sendGetEquipmentConfigurationMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Registers two listeners, and whichever event arrives first resolves the call. The ack event
	 * passes through its own SLSimpleBoolData, and setEquipmentConfiguration produces a
	 * synthesized success.
	 */
	suspend fun setEquipmentConfigurationAsync(configuration: SLEquipmentConfigurationData, showAlarms: Int, senderId: Int?): SLSimpleBoolData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("setEquipmentConfigurationAck") {
				// Returns early when the setEquipmentConfiguration event, or a cancellation, has
				// already ended the continuation.
				if (!continuation.isActive) return@once
				Logger.i("received setEquipmentConfigurationAck event", tag = TAG)
				continuation.resume(it as SLSimpleBoolData)
			}
			unitConnection.once("setEquipmentConfiguration") {
				// Returns early when the ack listener, or a cancellation, has already ended the
				// continuation.
				if (!continuation.isActive) return@once
				// The synthesized result carries senderId, or 0 when it is null, together with
				// true.
				Logger.i("received setEquipmentConfiguration event", tag = TAG)
				// Treat this event as a successful result
				continuation.resume(SLSimpleBoolData(senderId ?: 0, true))
			}

			Logger.i("[${senderId ?: 0}] sending set equipment configuration command...", tag = TAG)
			// Sends the configuration's rawData rather than its parsed fields, together with
			// showAlarms unchanged.
			val msg = equipment.sendSetEquipmentConfigurationMessage(configuration.rawData, showAlarms, senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * The three calibration values are logged and passed on exactly as given, with no range check
	 * here.
	 */
	suspend fun setTemperatureCalibrationAsync(airTemp: Int, poolTemp: Int, spaTemp: Int, senderId: Int?): SLSimpleBoolData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("setTemperatureCalibration") {
				Logger.i("received setTemperatureCalibration event", tag = TAG)
				continuation.resume(it as SLSimpleBoolData)
			}

			// The log line includes the raw air, pool and spa values so the outgoing numbers can
			// be matched against the reply.
			Logger.i("[${senderId ?: 0}] sending set temperature calibration command... air: $airTemp, pool: $poolTemp, spa: $spaTemp", tag = TAG)
			val msg = equipment.sendSetTemperatureCalibrationMessage(airTemp, poolTemp, spaTemp, senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Uses the common pattern, resolving with the SLSimpleBoolData carried by the cancelDelay
	 * event.
	 */
	suspend fun cancelDelayAsync(senderId: Int?): SLSimpleBoolData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("cancelDelay") {
				Logger.i("received cancelDelay event", tag = TAG)
				continuation.resume(it as SLSimpleBoolData)
			}

			Logger.i("[${senderId ?: 0}] sending cancel delay command...", tag = TAG)
			// The message takes only senderId, so it carries no argument describing which delay to
			// cancel.
			val msg = equipment.sendCancelDelayMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Request and await the current system time.
	 * @param senderId an id that will be echoed back in the response
	 * @return an [SLSystemTimeData]
	 */
	suspend fun getSystemTimeAsync(senderId: Int?): SLSystemTimeData {
		// The getSystemTime event's payload is cast to SLSystemTimeData and returned as is.
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("getSystemTime") {
				Logger.i("received getSystemTime event", tag = TAG)
				continuation.resume(it as SLSystemTimeData)
			}
			Logger.i("[${senderId ?: 0}] sending get system time query...", tag = TAG)
			val msg = equipment.sendGetSystemTimeMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * Resolves with the SLControllerConfigData from the controllerConfig event, using the same
	 * pattern.
	 */
	suspend fun getControllerConfigAsync(senderId: Int?): SLControllerConfigData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("controllerConfig") {
				Logger.i("received controllerConfig event", tag = TAG)
				continuation.resume(it as SLControllerConfigData)
			}
			Logger.i("[${senderId ?: 0}] sending controller config query...", tag = TAG)
			val msg = equipment.sendGetControllerConfigMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * The getCustomNames event's payload is cast to SLGetCustomNamesData.
	 */
	suspend fun getCustomNamesAsync(senderId: Int?): SLGetCustomNamesData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("getCustomNames") {
				Logger.i("received getCustomNames event", tag = TAG)
				continuation.resume(it as SLGetCustomNamesData)
			}
			Logger.i("[${senderId ?: 0}] sending get custom names", tag = TAG)
			val msg = equipment.sendGetCustomNamesMessage(senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

	/**
	 * idx and name go to the message unchanged. The name appears in the log, but idx does not.
	 */
	suspend fun setCustomNameAsync(idx: Int, name: String, senderId: Int?): SLSimpleBoolData {
		return unitConnection.handleSuspendErrors { continuation ->
			unitConnection.once("setCustomName") {
				Logger.i("received setCustomName event", tag = TAG)
				continuation.resume(it as SLSimpleBoolData)
			}
			Logger.i("[${senderId ?: 0}] sending set custom names... name: $name", tag = TAG)
			// Neither idx nor the length of name is checked here before sending.
			val msg = equipment.sendSetCustomNameMessage(idx, name, senderId)
			unitConnection.toLogEmit(msg, "out")

			while (!continuation.isCompleted) {
				unitConnection.waitToReadSocketResponse()
			}
		}
	}

}
