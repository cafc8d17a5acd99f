/*
 * Pairs a sender id with a mutable list of user records.
 */
package com.velromex.messages.config

data class SLGetAllUsersData(
    val senderId: Int,
    val users: MutableList<SLUserData>
)
