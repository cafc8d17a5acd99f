/*
 * Groups Intellichlor readings as plain Int and Boolean values and, unlike SLHistoryData,
 * implements no SLData interface.
 */
package com.velromex.messages.config

data class SLIntellichlorData(
    val senderId: Int,
    val installed: Boolean,
    val status: Int,
    val poolSetPoint: Int,
    val spaSetPoint: Int,
    val salt: Int,
    val flags: Int,
    val superChlorTimer: Int
)
