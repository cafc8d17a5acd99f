/*
 * Lists the numeric response ids for the user-list and password replies.
 */
package com.velromex.messages.config

object UserMessageResponse {
    enum class ResponseIDs(val id: Int) {
        GetAllUsers(8161),
        SetUserPasswordById(8163)
    }
}
