package com.velromex.messages

import com.velromex.UnitConnection

/**
 * Ties outbound messages to a connection; a null sender id falls back to the connection's.
 */
open class Commands(
    protected val unit: UnitConnection,
    senderId: Int? = null,
) : Outbound(
    controllerId = unit.controllerId,
    senderId = senderId ?: unit.senderId,
)
