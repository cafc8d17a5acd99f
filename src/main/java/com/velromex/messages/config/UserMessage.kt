/*
 * Turns inbound user replies into result objects. The user list is read as a count, then each
 * entry's id and name in stream order, and is tagged with the sender id.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class UserMessage {
    companion object {
        fun decodeGetAllUsersMessage(msg: Inbound): SLGetAllUsersData {
            val userArrayList = arrayListOf<SLUserData>()
            // repeat runs zero times for a zero or negative count, which gives an empty user list.
            repeat(msg.readInt32LE()) {
                val userId = msg.readInt32LE()
                val userName = msg.readSLString()
                userArrayList.add(
                    SLUserData(
                        id = userId,
                        userName = userName
                    )
                )
            }

            return SLGetAllUsersData(
                senderId = msg.senderId,
                users = userArrayList
            )
        }

        fun decodeSetUserPasswordById(msg: Inbound): SLSimpleBoolData {
            val senderId = msg.senderId

            // Always reports acceptance, since nothing past the sender id is read from this reply.
            return SLSimpleBoolData(
                senderId = senderId,
                value = true
            )
        }
    }
}
