/*
 * Builds the gateway request: the action is the gateway response id minus one, and the system name
 * is written twice as padded, length-prefixed strings.
 */
package com.velromex.messages

import com.ditchoom.buffer.PlatformBuffer
import com.velromex.messages.config.ConnectionMessagesResponse

class OutboundGateway : Outbound() {
    fun createSendGatewayMessage(systemName: String, senderId: Int? = null): PlatformBuffer {
        this.action = ConnectionMessagesResponse.ResponseIDs.GatewayResponse.id - 1
        this.createBaseMessage(senderId)

        writeSLString(systemName)
        writeSLString(systemName)

        return this.toBuffer()
    }
}
