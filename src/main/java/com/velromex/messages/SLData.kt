/*
 * Requires a sender id from every implementer.
 */
package com.velromex.messages

interface SLData {
    val senderId: Number
}
