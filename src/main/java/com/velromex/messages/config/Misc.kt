/*
 * Two independent feature flags, compared by value as a data class.
 */
package com.velromex.messages.config

data class Misc(
    val intelliChem: Boolean,
    val manualHeat: Boolean
)
