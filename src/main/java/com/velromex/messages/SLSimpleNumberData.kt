/*
 * Immutable result carrying a single numeric value and the id of its sender.
 */
package com.velromex.messages

data class SLSimpleNumberData(override val senderId: Number, val value: Number): SLData
