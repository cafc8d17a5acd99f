/*
 * Wraps user-account requests as suspending calls over the unit connection. Each call registers
 * event listeners, sends its message, then keeps reading the socket until a listener resumes the
 * continuation, all inside handleSuspendErrors with a 20,000 ms limit. Setting a password takes
 * two steps: a challenge request first, then the encoded password once the challenge string
 * arrives.
 */
package com.velromex.modules

import co.touchlab.kermit.Logger
import com.velromex.HLEncoder
import com.velromex.UnitConnection
import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.UserCommands
import com.velromex.messages.config.SLGetAllUsersData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class User(private val unitConnection: UnitConnection) {
  private val user: UserCommands = unitConnection.controller.user

  /**
   * The listener is registered before the request goes out, so it is already in place when the
   * read loop starts.
   */
  suspend fun getAllUsers(senderId: Int?): SLGetAllUsersData? =
    unitConnection.handleSuspendErrors(
      USER_COMMAND_TIMEOUT_MS
    ) { cont: CancellableContinuation<SLGetAllUsersData> ->
      val getAllUsersListener: (Any?) -> Unit = { data ->
        Logger.i(TAG) { "received getAllUsers event" }
        cont.resume(data as SLGetAllUsersData)
      }
      unitConnection.once("getAllUsers", getAllUsersListener)
      cont.invokeOnCancellation { unitConnection.removeListener("getAllUsers", getAllUsersListener) }

      Logger.i(TAG) { "[${senderId ?: 0}] sending get all users" }
      val msg = user.sendGetAllUsers(senderId)
      unitConnection.toLogEmit(msg, "out")
      // Reads run on this coroutine, not in the background, so the loop is what lets reply events
      // arrive at all.
      while (!cont.isCompleted) {
        unitConnection.waitToReadSocketResponse()
      }
    }

  // The password is sent once the challenge string arrives; either reply event completes the call.
  suspend fun setUserPasswordById(
    senderId: Int?,
    userId: Int,
    password: String,
  ): SLSimpleBoolData? =
    unitConnection.handleSuspendErrors(
      USER_COMMAND_TIMEOUT_MS
    ) { cont: CancellableContinuation<SLSimpleBoolData> ->
      lateinit var notifyNeedWriteFlashListener: (Any?) -> Unit
      // These are lateinit so that cleanupListeners and complete can refer to each listener before
      // it is assigned.
      lateinit var setUserPasswordByIdListener: (Any?) -> Unit
      lateinit var challengeStringListener: (Any?) -> Unit

      // Removes all three registrations so that listeners which never fired do not outlive this
      // call.
      fun cleanupListeners() {
        unitConnection.removeListener("notifyNeedWriteFlash", notifyNeedWriteFlashListener)
        unitConnection.removeListener("setUserPasswordById", setUserPasswordByIdListener)
        unitConnection.removeListener("challengeString", challengeStringListener)
      }

      fun complete(data: Any?) {
        // A second reply event would otherwise resume an already resumed continuation, which
        // throws IllegalStateException.
        if (!cont.isActive) return
        cleanupListeners()
        cont.resume(data as SLSimpleBoolData)
      }

      notifyNeedWriteFlashListener = { data ->
        if (cont.isActive) {
          Logger.i(TAG) { "received notifyNeedWriteFlash event" }
          complete(data)
        }
      }

      setUserPasswordByIdListener = { data ->
        if (cont.isActive) {
          Logger.i(TAG) { "received setUserPasswordById event" }
          complete(data)
        }
      }

      // A blank password is sent as null; otherwise it is encoded with the challenge string before
      // sending.
      challengeStringListener = { challengeString ->
        if (cont.isActive) {
          val encodedPassword =
            if (password.isBlank()) {
              null
            } else {
              HLEncoder(password).getEncryptedPassword(challengeString as String)
            }

          Logger.i(TAG) {
            "[${senderId ?: 0}] sending set user password by id [$userId]"
          }
          val msg = user.sendSetUserPasswordById(senderId, userId, encodedPassword)
          unitConnection.toLogEmit(msg, "out")
        }
      }

      unitConnection.once("notifyNeedWriteFlash", notifyNeedWriteFlashListener)
      unitConnection.once("setUserPasswordById", setUserPasswordByIdListener)
      unitConnection.once("challengeString", challengeStringListener)
      // Cleanup also runs when the call is cancelled, for example by the limit in
      // handleSuspendErrors.
      cont.invokeOnCancellation { cleanupListeners() }
      Logger.i(TAG) { "sending challenge message..." }

      val challengeMsg = unitConnection.controller.connection.sendChallengeMessage()
      unitConnection.toLogEmit(challengeMsg, "out")
      while (!cont.isCompleted) {
        unitConnection.waitToReadSocketResponse()
      }
    }

  companion object {
    private const val TAG = "User"
    /**
     * This limit is shared by both calls.
     */
    private const val USER_COMMAND_TIMEOUT_MS = 20_000L
  }
}
