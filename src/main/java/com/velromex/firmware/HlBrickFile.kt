/*
 * One file for the adapter's flash file system: its name and its contents.
 */
package com.velromex.firmware

data class HlBrickFile(
    val name: String,
    val bytes: ByteArray,
)
