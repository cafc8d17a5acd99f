/*
 * Holds integer lists for three remote kinds; ten-button values are nested lists.
 */
package com.velromex.messages.config

data class SLRemoteData(
    val fourButton: MutableList<Int>,
    val tenButton: MutableList<MutableList<Int>>,
    val quickTouch: MutableList<Int>
)
