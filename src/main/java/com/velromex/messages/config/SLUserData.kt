/*
 * Pairs a numeric user id with its user name as an immutable value.
 */
package com.velromex.messages.config

data class SLUserData(
    val id: Int,
    val userName: String
)
