/*
 * Gathers fixed values for a file transfer and update flow in one object with no state: integer
 * codes, a chunk size, timeouts, status text and a list of file names. Only officialFileOrder does
 * any work. It sorts names without regard to case, so a list built from any source comes out in
 * the same order as OFFICIAL_FILE_NAMES.
 */
package com.velromex.firmware

object HlFileProtocol {
    const val SEND_CHUNK = 14000
    const val OPEN_WRITE = 14020
    const val FORMAT_FLASH = 14024
    const val CHECK_FOLDER = 14028
    const val CHECK_FILE = 14030
    const val REBOOT = 8170

    const val EDGE_CHUNK_SIZE = 1000

    /**
     * These are Long millisecond values. 60_000 is one minute, and the reboot wait of 30_000 is
     * half that.
     */
    const val FORMAT_TIMEOUT_MS = 60_000L
    const val FILE_TIMEOUT_MS = 60_000L
    const val REBOOT_TIMEOUT_MS = 30_000L

    /**
     * Several texts are built to be joined to others. CHANGES_DETECTED starts with two spaces and
     * TRANSFER_OK with one space, so each can be appended directly to a message.
     */
    const val FORMATTING_FLASH = "Formatting Flash File System"
    const val PLEASE_WAIT = "Please Wait..."
    const val CHANGES_DETECTED = "  Changes Detected"
    /**
     * The "\\" escape leaves a single backslash in the string, so adding a name gives a result
     * like Transfer File: FILES\00.png.
     */
    const val TRANSFER_FILE_PREFIX = "Transfer File: FILES\\"
    const val TRANSFER_OK = " OK"
    const val REBOOTING_TARGET = "Rebooting Target System"
    const val TARGET_REBOOTING = "Please Wait... Target System is Rebooting..."
    const val SENDING_CONFIG = "Sending Config Packet..."
    const val CANNOT_CONNECT_UDP = "WARNING: Cannot Connect via UPD"
    const val CANNOT_GET_BRICK_CONFIG = "ERROR: Cannot get Brick Config"
    const val STARTING_UPDATE = "Starting Update Procedure"
    const val SYSTEM_TYPE_POOL = "System Type: EdgeBrick - POOL"
    const val GETTING_BRICK_CONFIG = "Getting Brick Config..."
    const val GOT_BRICK_CONFIG = "Got Brick Config OK"
    const val SENT_RAM_LOADER = "Sent RAM Loader Run command to target!"
    const val SENT_PING_PREFIX = "Sent ping to "
    /**
     * BOARD_REBOOTING_PREFIX and BOARD_REBOOTING_SUFFIX go around a value, giving "Board at " +
     * value + " is rebooting...".
     */
    const val BOARD_REBOOTING_PREFIX = "Board at "
    const val BOARD_REBOOTING_SUFFIX = " is rebooting..."
    const val MAC_PREFIX = "MAC: "
    const val FOUND_PREFIX = "FOUND: "

    /**
     * The list holds 66 names and is already in case-insensitive order, so officialFileOrder
     * returns it unchanged. A case-sensitive sort would move g.png after every name that starts
     * with a capital. It would also put HOME_V0_F0.DAT before Home_Main.png.
     */
    val OFFICIAL_FILE_NAMES = listOf(
        "00.png",
        "01.png",
        "02.png",
        "03.png",
        "04.png",
        "05.png",
        "06.png",
        "07.png",
        "08.png",
        "09.png",
        "10.png",
        "11.png",
        "12.png",
        "13.png",
        "14.png",
        "15.png",
        "16.png",
        "17.png",
        "18.png",
        "19.png",
        "20.png",
        "21.png",
        "22.png",
        "23.png",
        "24.png",
        "25.png",
        "26.png",
        "27.png",
        "28.png",
        "29.png",
        "30.png",
        "31.png",
        "32.png",
        "33.png",
        "34.png",
        "35.png",
        "36.png",
        "37.png",
        "38.png",
        "39.png",
        "40.png",
        "41.png",
        "42.png",
        "43.png",
        "44.png",
        "45.png",
        "46.png",
        "47.png",
        "DOWN.png",
        "g.png",
        "HISTORY.png",
        "Home_Main.png",
        "HOME_V0_F0.DAT",
        "HOME_V0_F2.DAT",
        "HOME_V1_F0.DAT",
        "HOME_V1_F2.DAT",
        "LEFT.png",
        "LIST_MINUS.png",
        "LIST_PLUS.png",
        "Pool_Spa.png",
        "PUMPS.png",
        "RIGHT.png",
        "SCHEDULE.png",
        "SETTINGS.DAT",
        "SETTINGS.png",
        "UP.png",
    )

    /**
     * This returns a new list and leaves the input as it was. The sort is stable, so names that
     * differ only in case keep their input order. Duplicates are kept, and an empty collection
     * gives an empty list.
     */
    fun officialFileOrder(names: Collection<String>): List<String> =
        names.sortedWith(String.CASE_INSENSITIVE_ORDER)
}
