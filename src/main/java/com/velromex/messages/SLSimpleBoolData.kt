/*
 * Immutable result carrying a single boolean value and the id of its sender.
 */
package com.velromex.messages

data class SLSimpleBoolData(override val senderId: Number, val value: Boolean) : SLData
