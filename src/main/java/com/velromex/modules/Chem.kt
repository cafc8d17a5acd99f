/*
 * Wraps two chemistry requests to the controller as suspend calls that return the reply. Each
 * method registers a handler with once on the shared UnitConnection, sends a request through the
 * controller's chem object and logs it as outgoing. It then keeps reading the socket until the
 * handler resumes the continuation.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.UnitConnection
import com.velromex.messages.config.SLChemData
import com.velromex.messages.config.SLChemHistory
import kotlin.coroutines.resume
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class Chem(private val unitConnection: UnitConnection) {
    private val chem = this.unitConnection.controller.chem

    /**
     * Requests chemistry history data for the given date range.
     * Without a range, the last 24 hours up to now are requested.
     * @param fromTime From time date object
     * @param toTime To time date object
     */
    suspend fun getChemHistoryDataAsync(fromTime: LocalDateTime?, toTime: LocalDateTime?, senderId: Int?): SLChemHistory =
        this.unitConnection.handleSuspendErrors { cont ->
            unitConnection.once("getChemHistoryData") { historyData ->
                Logger.i("received getChemHistoryData event", tag = TAG)
                // Resuming here is what ends the read loop below; a reply of another type makes
                // this cast throw.
                cont.resume(historyData as SLChemHistory)
            }

            // These are used only when fromTime or toTime is null, both in the system default time
            // zone: at 10:00 today the range is 10:00 yesterday to 10:00 today.
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            val yesterday = (Clock.System.now() - 24.toDuration(DurationUnit.HOURS))
                .toLocalDateTime(TimeZone.currentSystemDefault())

            Logger.i("[${senderId ?: 0}] requesting chem history data from ${fromTime ?: yesterday} to ${toTime ?: now}: controllerId: ${unitConnection.controllerId}", tag = TAG)
            val msg = chem.sendGetChemHistoryMessage(fromTime ?: yesterday, toTime ?: now, senderId)
            unitConnection.toLogEmit(msg, "out")

            // The handler is registered before the request is sent, and each pass reads one socket
            // response until the handler has resumed cont.
            while (!cont.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }

    /**
     * Requests chemical data
     */
    suspend fun getChemicalDataAsync(senderId: Int?): SLChemData =
        this.unitConnection.handleSuspendErrors { cont ->
            unitConnection.once("chemicalData") { chemData ->
                Logger.i("received chemicalData event", tag = TAG)
                cont.resume(chemData as SLChemData)
            }

            Logger.i("[${senderId ?: 0}] sending chemical data query controllerId: ${unitConnection.controllerId}", tag = TAG)
            // Only senderId goes with this request; the same wait loop follows.
            val msg = chem.sendGetChemStatusMessage(senderId)
            unitConnection.toLogEmit(msg, "out")

            while (!cont.isCompleted) {
                unitConnection.waitToReadSocketResponse()
            }
        }

    companion object {
        private const val TAG = "Chem"
    }
}
