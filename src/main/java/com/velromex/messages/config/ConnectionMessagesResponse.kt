/*
 * Numeric message ids for connection replies: login, challenge, ping, error codes, version, client
 * registration and flash-write notices.
 */
package com.velromex.messages.config

object ConnectionMessagesResponse {
        enum class ResponseIDs(val id: Int) {
            LoginFailure(13),
            Challenge(15),
            Ping(17),
            Login(28),
            UnknownCommand(30),
            BadParameter(31),
            Version(8121),
            AddClient(12523),
            RemoveClient(12525),
            GatewayResponse(18004),
            NotifyNeedWriteFlash(8300)
        }
    }
