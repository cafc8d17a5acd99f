/*
 * Fetches the unit's system time. It registers a one-shot "getSystemTime" handler that resumes the
 * caller's continuation, sends the query, and then reads socket responses until that handler has
 * fired.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.messages.config.SLSystemTimeData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

suspend fun Equipment.getSystemTimeAsync(senderId: Int?, cont: CancellableContinuation<SLSystemTimeData>) {
  val senderIdToUse = senderId ?: 0

  // The handler is registered before the send so that a reply read on the first pass finds it. A
  // payload that is not SLSystemTimeData makes the cast throw.
  unitConnection.once("getSystemTime") { systemTime ->
    Logger.i("received getSystemTime event", tag = "Equipment")

    cont.resume(systemTime as SLSystemTimeData)
  }
  Logger.i("[$senderIdToUse] sending get system time query...", tag = "Equipment")

  val msg = equipment.sendGetSystemTimeMessage(senderId = senderIdToUse)

  unitConnection.toLogEmit(msg, "out")

  // Keep reading socket responses until the event handler has resumed the continuation
  while (cont.isCompleted.not()) unitConnection.waitToReadSocketResponse()
}
