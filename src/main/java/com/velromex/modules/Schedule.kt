/*
 * Turns four schedule commands on a UnitConnection into suspending calls that send a message
 * through the controller's schedules object and resume with the unit's reply. Each call registers
 * one-shot listeners, sends and logs the message, then keeps reading socket responses until a
 * listener has resumed the continuation. This way the replies arrive through the same loop that
 * waits for them. Every call passes SCHEDULE_COMMAND_TIMEOUT_MS (30 seconds) to
 * handleSuspendErrors. The set and delete commands also take a scheduleChanged event as success,
 * and they remove both of their listeners when either one completes or when the call is cancelled.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.data.SchedTypes
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.SLSimpleNumberData
import com.velromex.messages.config.SLScheduleData
import kotlin.coroutines.resume

class Schedule(private val unitConnection: UnitConnection) {
    /**
     * Read once at construction, so every command goes through the schedules object the controller
     * held at that moment.
     */
    private val schedules = unitConnection.controller.schedules
    
    companion object {
        private const val TAG = "Schedule"
        private const val SCHEDULE_COMMAND_TIMEOUT_MS = 30_000L
    }

    suspend fun setScheduleEventByIdAsync(
        scheduleId: Int, circuitId: Int, startTime: Int, stopTime: Int,
        dayMask: Int, flags: Int, heatCmd: Int, heatSetPoint: Int, senderId: Int?
    ): SLSimpleBoolData = unitConnection.handleSuspendErrors(SCHEDULE_COMMAND_TIMEOUT_MS) { cont ->
        lateinit var setScheduleListener: (Any?) -> Unit
        lateinit var scheduleChangedListener: (Any?) -> Unit

        fun cleanupListeners() {
            unitConnection.removeListener("setScheduleEventById", setScheduleListener)
            unitConnection.removeListener("scheduleChanged", scheduleChangedListener)
        }

        // The isActive check lets only the first of the two events resume the call. If the other
        // event arrives later, it does nothing instead of resuming a completed continuation again.
        fun complete(data: SLSimpleBoolData) {
            if (cont.isActive) {
                cleanupListeners()
                cont.resume(data)
            }
        }

        setScheduleListener = { data ->
            Logger.i(TAG) { "received setScheduleEventById event" }
            complete(data as SLSimpleBoolData)
        }
        // A scheduleChanged event also counts as success for this command
        scheduleChangedListener = {
            Logger.i(TAG) { "received scheduleChanged fallback for setScheduleEventById" }
            complete(SLSimpleBoolData(senderId ?: unitConnection.senderId, true))
        }
        // Listeners are registered before the message is sent, so a reply read in the loop below
        // is never missed.
        unitConnection.once("setScheduleEventById", setScheduleListener)
        unitConnection.once("scheduleChanged", scheduleChangedListener)

        // Cancellation removes both listeners, so a stale set or scheduleChanged event cannot
        // reach this finished call.
        cont.invokeOnCancellation { cleanupListeners() }

        // A null senderId is logged as 0.
        Logger.i(TAG) { "[${senderId ?: 0}] set schedule event command for scheduleId: $scheduleId, circuitId: $circuitId, startTime: $startTime, stopTime: $stopTime, dayMask: $dayMask, flags: $flags, heatCmd: $heatCmd, heatSetPoint: $heatSetPoint..." }
        val msg = schedules.sendSetScheduleEventMessage(
            scheduleId, circuitId, startTime, stopTime, dayMask, flags, heatCmd, heatSetPoint, senderId
        )
        unitConnection.toLogEmit(msg, "out")
        // Each pass reads one socket response. The loop exits only after one of the listeners
        // above has resumed cont.
        while (!cont.isCompleted) {
            unitConnection.waitToReadSocketResponse()
        }
    }

    /**
     * Waits only for addNewScheduleEvent and has no scheduleChanged fallback. It resumes with the
     * SLSimpleNumberData the event carries.
     */
    suspend fun addNewScheduleEventAsync(scheduleType: SchedTypes, senderId: Int?): SLSimpleNumberData = unitConnection.handleSuspendErrors(SCHEDULE_COMMAND_TIMEOUT_MS) { cont ->
        unitConnection.once("addNewScheduleEvent") { data ->
            Logger.i(TAG) { "received addNewScheduleEvent event" }
            cont.resume(data as SLSimpleNumberData)
        }

        Logger.i(TAG) { "[${senderId ?: 0}] sending add new schedule event command for scheduleType: $scheduleType" }
        val msg = schedules.sendAddScheduleEventMessage(scheduleType.id, senderId)
        unitConnection.toLogEmit(msg, "out")
        while (!cont.isCompleted) {
            unitConnection.waitToReadSocketResponse()
        }
    }

    /**
     * Works the same way as setScheduleEventByIdAsync: the result is the deleteScheduleEventById
     * reply or a synthesized success on scheduleChanged, whichever comes first.
     */
    suspend fun deleteScheduleEventByIdAsync(scheduleId: Int, senderId: Int?): SLSimpleBoolData = unitConnection.handleSuspendErrors(SCHEDULE_COMMAND_TIMEOUT_MS) { cont ->
        lateinit var deleteScheduleListener: (Any?) -> Unit
        lateinit var scheduleChangedListener: (Any?) -> Unit

        fun cleanupListeners() {
            unitConnection.removeListener("deleteScheduleEventById", deleteScheduleListener)
            unitConnection.removeListener("scheduleChanged", scheduleChangedListener)
        }

        fun complete(data: SLSimpleBoolData) {
            if (cont.isActive) {
                cleanupListeners()
                cont.resume(data)
            }
        }

        deleteScheduleListener = { data ->
            Logger.i(TAG) { "received deleteScheduleEventById event" }
            complete(data as SLSimpleBoolData)
        }
        // A scheduleChanged event also counts as success for this command
        scheduleChangedListener = {
            Logger.i(TAG) { "received scheduleChanged fallback for deleteScheduleEventById" }
            complete(SLSimpleBoolData(senderId ?: unitConnection.senderId, true))
        }
        unitConnection.once("deleteScheduleEventById", deleteScheduleListener)
        unitConnection.once("scheduleChanged", scheduleChangedListener)

        cont.invokeOnCancellation { cleanupListeners() }

        Logger.i(TAG) { "[${senderId ?: 0}] sending delete schedule event command for scheduleId: $scheduleId" }
        val msg = schedules.sendDeleteScheduleEventMessage(scheduleId, senderId)
        unitConnection.toLogEmit(msg, "out")
        while (!cont.isCompleted) {
            unitConnection.waitToReadSocketResponse()
        }
    }

    /**
     * Resumes with the SLScheduleData carried by getScheduleData. The query is filtered by
     * scheduleType.id.
     */
    suspend fun getScheduleDataAsync(scheduleType: SchedTypes, senderId: Int?): SLScheduleData = unitConnection.handleSuspendErrors(SCHEDULE_COMMAND_TIMEOUT_MS) { cont ->
        unitConnection.once("getScheduleData") { schedule ->
            Logger.i(TAG) { "received getScheduleData event" }
            cont.resume(schedule as SLScheduleData)
        }
        
        Logger.i(TAG) { "[${senderId ?: 0}] sending get schedule data query for scheduleType: $scheduleType" }
        val msg = schedules.sendGetSchedulesMessage(scheduleType.id, senderId)
        unitConnection.toLogEmit(msg, "out")
        while (!cont.isCompleted) {
            unitConnection.waitToReadSocketResponse()
        }
    }
}
