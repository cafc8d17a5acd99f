/*
 * Holds integer lists for three remote kinds; ten-button values are nested lists.
 */
package com.velromex.messages.config

data class SLRemoteData(
    val fourButton: List<Int>,
    val tenButton: List<List<Int>>,
    val quickTouch: List<Int>
)
