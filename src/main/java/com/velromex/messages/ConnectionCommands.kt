/*
 * Sends the connection handshake and session messages: challenge, login, version, client add and
 * removal, and ping. Each method stamps its action, starts a message, appends any payload fields
 * and writes the buffer to the connection, returning itself. Challenge, version and ping carry
 * only the base message. Add and remove client send the controller id and a client id.
 */
package com.velromex.messages

import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.Default
import com.ditchoom.buffer.PlatformBuffer
import com.velromex.UnitConnection
import com.velromex.messages.config.ConnectionMessagesResponse

class ConnectionCommands(
    unit: UnitConnection,
    senderId: Int? = null,
) : Commands(unit, senderId) {
    fun sendLoginMessage(password: PlatformBuffer? = null, senderId: Int? = null): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.Login.id - 1
        this.createBaseMessage(senderId)
        // The login payload order is 348, schema version 0, the client name string, the password
        // array, then process id 2.
        this.writeInt32LE(348)
        this.writeInt32LE(0) //schemaVersion
        this.writeSLString("node-velromex")
        // the password is sent as at most 16 bytes
        val passwordBuffer = password ?: BufferFactory.Default.allocate(16)
        // Bytes are copied by index across the whole capacity, 0 until capacity, so a 20-byte
        // buffer yields 20 bytes before trimming.
        var passwordBufferArray = ByteArray(passwordBuffer.capacity)
        for (index in 0 until passwordBuffer.capacity) {
            passwordBufferArray[index] = passwordBuffer.get(index)
        }
        // Longer passwords keep only their first 16 bytes; shorter ones are sent at their own
        // length, so 8 bytes stay 8.
        if (passwordBufferArray.size > 16) {
            passwordBufferArray = passwordBufferArray.slice(0 until 16).toByteArray()
        }
        this.writeSLArray(passwordBufferArray)
        this.writeInt32LE(2) // processID
        unit.write(this.toBuffer())
        return this
    }

    fun sendChallengeMessage(senderId: Int? = null): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.Challenge.id - 1
        this.createBaseMessage(senderId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendVersionMessage(senderId: Int? = null): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.Version.id - 1
        this.createBaseMessage(senderId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendAddClientMessage(
        clientId: Int? = null,
        senderId: Int? = null,
    ): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.AddClient.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        // A null clientId falls back to the connection's own client id; removal uses the same
        // rule.
        this.writeInt32LE(clientId ?: unit.clientId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendRemoveClientMessage(
        clientId: Int? = null,
        senderId: Int? = null,
    ): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.RemoveClient.id - 1
        this.createBaseMessage(senderId)
        this.writeInt32LE(unit.controllerId)
        this.writeInt32LE(clientId ?: unit.clientId)
        unit.write(this.toBuffer())
        return this
    }

    fun sendPingMessage(senderId: Int? = null): ConnectionCommands {
        action = ConnectionMessagesResponse.ResponseIDs.Ping.id - 1
        this.createBaseMessage(senderId)
        unit.write(this.toBuffer())
        return this
    }
}
