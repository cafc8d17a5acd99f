/*
 * Lists every stage a firmware update progress report can name, with DONE as the final constant.
 */
package com.velromex.firmware

enum class FirmwareUpdateStage {
    GETTING_VERSION,
    CONNECTING_UDP,
    FOUND_BOARD,
    STARTING_LOADER,
    DOWNLOADING,
    REBOOTING,
    SENDING_CONFIG,
    RECONNECTING,
    FORMATTING_FLASH,
    TRANSFERRING_FILES,
    REBOOTING_FILES,
    VERIFYING,
    DONE,
}
