/*
 * Holds one color as red, green and blue Number components.
 */
package com.velromex.messages.config

data class SLColor(
        val r: Number,
        val g: Number,
        val b: Number
)
