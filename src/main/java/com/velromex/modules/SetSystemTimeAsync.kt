/*
 * Sets the unit's clock in the same way as the time query. It registers a one-shot "setSystemTime"
 * handler, sends the date and DST flag, and then keeps reading socket responses until the handler
 * resumes the continuation with the reply.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.messages.SLSimpleBoolData
import kotlinx.coroutines.CancellableContinuation
import kotlinx.datetime.LocalDateTime
import kotlin.coroutines.resume

suspend fun Equipment.setSystemTimeAsync(
  senderId: Int?,
  date: LocalDateTime,
  shouldAdjustForDST: Boolean,
  cont: CancellableContinuation<SLSimpleBoolData>
) {
  // A null senderId falls back to 0, and that value is used both in the log line and in the
  // outgoing command.
  val senderIdToUse = senderId ?: 0

  unitConnection.once("setSystemTime") { data ->
    Logger.i("received setSystemTime event", tag = "Equipment")

    cont.resume(data as SLSimpleBoolData)
  }
  Logger.i("[$senderIdToUse] sending set system time command with date: $date", tag = "Equipment")

  // The returned message is used only for logging. The actual result arrives later through the
  // event handler.
  val msg = equipment.sendSetSystemTimeMessage(dt = date, shouldAdjustForDST = shouldAdjustForDST, senderId = senderIdToUse)

  unitConnection.toLogEmit(msg, "out")

  // Keep reading socket responses until the event handler has resumed the continuation
  while (cont.isCompleted.not()) unitConnection.waitToReadSocketResponse()
}
