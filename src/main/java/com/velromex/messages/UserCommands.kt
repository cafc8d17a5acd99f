/*
 * Builds and sends user-account requests over a unit connection, using the shared base-message and
 * write helpers. The password command copies the caller's buffer into a byte array, trims it to
 * the field size and appends it after the user id.
 */
package com.velromex.messages

import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.Default
import com.ditchoom.buffer.PlatformBuffer
import com.velromex.UnitConnection
import com.velromex.messages.config.UserMessageResponse

class UserCommands(unit: UnitConnection, senderId: Int? = null) : Commands(unit, senderId) {

    fun sendGetAllUsers(senderId: Int? = null): UserCommands {
        this.action = UserMessageResponse.ResponseIDs.GetAllUsers.id - 1
        this.createBaseMessage(senderId)
        this.unit.write(this.toBuffer())
        return this
    }

    // Change a user's password.
    fun sendSetUserPasswordById(senderId: Int? = null, userId: Int, password: PlatformBuffer?): UserCommands {
        this.action = UserMessageResponse.ResponseIDs.SetUserPasswordById.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(userId)

        // Without a password, an empty 16 byte buffer is sent.
        val passwordBuffer = password ?: BufferFactory.Default.allocate(16)
        // The copy reads all capacity bytes from index 0, regardless of the buffer's current
        // position or limit.
        var pw = ByteArray(passwordBuffer.capacity)
        for (index in 0 until passwordBuffer.capacity) {
            pw[index] = passwordBuffer.get(index)
        }

        // Password field is at most 16 bytes
        if (pw.size > 16) {
            pw = pw.slice(0..15).toByteArray()
        }

        this.writeSLArray(pw, false)
        this.unit.write(this.toBuffer())
        return this
    }

}
