/*
 * Decodes replies to the handshake, version query and client registration, returning plain strings
 * or results tagged with the sender id.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class ConnectionMessage { //TODO handle incorrect response id here as well as a true/false response
    companion object {
        /**
         * Returns only the payload's string as read by readSLString, dropping the sender id that
         * the other decoders keep.
         */
        fun decodeChallengeResponse(msg: Inbound): String {
            return msg.readSLString()
        }

        fun decodeVersionResponse(msg: Inbound): SLVersionData {
            val version = msg.readSLString()
            return SLVersionData(msg.senderId, version)
        }

        /**
         * Reads no payload and always reports true; the remove and ping decoders do the same.
         */
        fun decodeAddClient(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeRemoveClient(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodePingClient(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }
    }
}
