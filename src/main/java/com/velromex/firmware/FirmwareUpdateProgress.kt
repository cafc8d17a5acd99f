/*
 * Carries one update stage and its byte counts. Percent is 0 while the total is unset, and
 * otherwise sent*100/total, computed in Long.
 */
package com.velromex.firmware

data class FirmwareUpdateProgress(
    val stage: FirmwareUpdateStage,
    val detail: String,
    val bytesSent: Int = 0,
    val bytesTotal: Int = 0,
) {
    val percent: Int
        get() = if (bytesTotal <= 0) 0 else (bytesSent * 100L / bytesTotal).toInt()
}
