/*
 * Pairs a name string with an SLColor in one immutable value.
 */
package com.velromex.messages.config

data class SLNameColor(
    val name: String,
    val color: SLColor
)
