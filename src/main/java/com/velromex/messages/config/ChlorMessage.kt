/*
 * Decodes Intellichlor responses from inbound messages. The config decoder reads seven
 * little-endian ints in order. The set decoders ignore the payload and always report success with
 * the sender id.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class ChlorMessage {
    companion object {
        fun decodeIntellichlorConfig(msg: Inbound): SLIntellichlorData {
            // The seven reads run in argument order, so their positions must match the payload
            // layout.
            return SLIntellichlorData(
                senderId = msg.senderId,
                installed = msg.readInt32LE() == 1,
                status = msg.readInt32LE(),
                poolSetPoint = msg.readInt32LE(),
                spaSetPoint = msg.readInt32LE(),
                msg.readInt32LE() * 50,
                msg.readInt32LE(),
                msg.readInt32LE()
            )
        }

        fun decodeSetIntellichlorConfig(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(senderId = msg.senderId, value = true)
        }

        fun decodeSetEnableIntellichlorConfig(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(senderId = msg.senderId, value = true)
        }
    }
}
