/*
 * Transfers files to a connected unit's flash file system through UnitConnection and reports
 * progress through the log callback. Formatting, opening a file and rebooting each send one action
 * and wait for its reply. File contents are then streamed as actions that get no reply. Files go
 * out in the order HlFileProtocol.officialFileOrder returns, not in the caller's order.
 */
package com.velromex.firmware

import com.velromex.UnitConnection
import kotlinx.coroutines.delay

class HlFileClient(
    private val connection: UnitConnection,
    private val log: (String) -> Unit,
) {
    suspend fun formatFlash() {
        log("Formatting Flash File System")
        log("Please Wait...")
        connection.sendActionAndWait(HlFileProtocol.FORMAT_FLASH, timeoutMs = HlFileProtocol.FORMAT_TIMEOUT_MS)
        log("Please Wait... OK  Changes Detected")
    }

    suspend fun uploadFiles(files: List<HlBrickFile>, onFile: (Int, Int, String) -> Unit) {
        // On duplicate names associateBy keeps the last file, so earlier files with the same name
        // are never sent.
        val byName = files.associateBy { it.name }
        // Names the ordering returns with no matching file become null and are dropped by
        // mapNotNull.
        val ordered = HlFileProtocol.officialFileOrder(byName.keys).mapNotNull(byName::get)
        // onFile gets a zero-based index and the count of files actually sent.
        ordered.forEachIndexed { index, file ->
            onFile(index, ordered.size, file.name)
            log("Transfer File: FILES\\${file.name}")
            openForWrite(file)
            writeChunks(file)
            log("Transfer File: FILES\\${file.name} OK  Changes Detected")
        }
    }

    suspend fun rebootTarget() {
        log("Rebooting Target System")
        log("Please Wait... Target System is Rebooting...")
        // Any failure or timeout of the reboot reply is caught and only logged, and the one-second
        // delay still runs.
        runCatching { connection.sendActionAndWait(HlFileProtocol.REBOOT, timeoutMs = HlFileProtocol.REBOOT_TIMEOUT_MS) }
            .onFailure { log("Reboot command returned ${it.message}") }
        delay(1000)
    }

    private suspend fun openForWrite(file: HlBrickFile) {
        connection.sendActionAndWait(HlFileProtocol.OPEN_WRITE, timeoutMs = HlFileProtocol.FILE_TIMEOUT_MS) {
            writeSLString(file.name)
            writeInt32LE(file.bytes.size)
            writeInt32LE(file.bytes.size)
        }
    }

    // Sends the file in chunks of up to 1000 bytes, pausing briefly between frames.
    private suspend fun writeChunks(file: HlBrickFile) {
        var pos = 0
        while (pos < file.bytes.size) {
            // A 2500-byte file gives chunks of 1000, 1000 and 500 bytes, and an empty file sends
            // no chunk.
            val chunk = file.bytes.copyOfRange(pos, minOf(pos + HlFileProtocol.EDGE_CHUNK_SIZE, file.bytes.size))
            connection.sendAction(HlFileProtocol.SEND_CHUNK) {
                writeInt32LE(chunk.size)
                writeSLArray(chunk, false)
            }
            delay(20L)
            pos += chunk.size
        }
    }
}
