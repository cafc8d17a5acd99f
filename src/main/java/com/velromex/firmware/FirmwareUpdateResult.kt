/*
 * Summarizes a finished update: the host before and after recovery, the board, both versions and
 * the image size.
 */
package com.velromex.firmware

data class FirmwareUpdateResult(
    val host: String,
    val recoveredHost: String,
    val boardName: String,
    val previousVersion: String?,
    val reportedVersion: String?,
    val imageBytes: Int,
)
