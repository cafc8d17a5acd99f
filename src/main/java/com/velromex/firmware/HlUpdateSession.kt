/*
 * Drives a firmware update of a local adapter over the network, from pre-flight checks to a
 * verified version readback. update reads the adapter's configuration and version and stops before
 * any write unless both pass, hands the config to backupConfig, then sends the image through one
 * UdpFirmwareDownloader. After each reboot, waitForAdapterAfterReboot polls with UDP pings,
 * discovery and version reads, resending the saved config while UDP stays silent. When a file
 * bundle is given, transferOfficialFiles formats flash, uploads the files and reboots, and a
 * second wait follows. Every TCP session goes through withLocalAdapterConnection, which opens,
 * closes and cancels one UnitConnection.
 */
package com.velromex.firmware

import co.touchlab.kermit.Logger
import com.velromex.FindUnits
import com.velromex.UnitConnection
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

/**
 * backupConfig receives the configuration read before any firmware is sent, and log defaults to an
 * info-level Kermit message under TAG.
 */
class HlUpdateSession(
    private val backupConfig: (HlBrickConfigRecord) -> Unit = {},
    private val log: (String) -> Unit = { message -> Logger.i(TAG) { message } },
) {
    suspend fun discover(
        preferredSystemName: String? = null,
        timeoutMs: Long = 5_500,
        broadcasts: Int = 5,
        intervalMs: Long = 1_000,
    ): List<AdapterTarget> {
        val finder = FindUnits()
        // The finally block closes the finder even when the search throws or the coroutine is
        // cancelled.
        val units = try {
            finder.searchAsync(timeoutMs, broadcasts, intervalMs)
        } finally {
            finder.close()
        }
        val desired = preferredSystemName?.trim().orEmpty()
        // A null or whitespace-only name trims to empty and keeps every unit; otherwise gateway
        // names must match ignoring case, so "  Pool: 12-34-56 " matches "pool: 12-34-56".
        val filtered = if (desired.isBlank()) units else units.filter { unit ->
            unit.gatewayName.equals(desired, ignoreCase = true)
        }
        // Sorting by system name makes the firstOrNull picks in this class choose the same unit
        // each time several match.
        return filtered.map(AdapterTarget::fromLocalUnit).sortedBy { it.systemName }
    }

    // Any failure to connect or read becomes null plus a log line, so callers only need to test
    // for a missing version.
    suspend fun readVersion(target: AdapterTarget, netTimeoutMs: Long = 10_000): String? = try {
        withLocalAdapterConnection(target, netTimeoutMs) { connection ->
            connection.getVersionAsync(null).version
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that cancelling the coroutine stops the update instead of
        // being reported as an unreadable version.
        throw cancelled
    } catch (error: Throwable) {
        log("Unable to read local adapter version: ${error.message}")
        null
    }

    suspend fun update(
        target: AdapterTarget,
        image: ByteArray,
        files: List<HlBrickFile> = emptyList(),
        onProgress: (FirmwareUpdateProgress) -> Unit = {},
    ): FirmwareUpdateResult {
        onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.GETTING_VERSION, "Getting Version Information..."))
        log("Starting Update Procedure")
        log("System Type: EdgeBrick - POOL")

        log("Getting Brick Config...")
        val configClient = HlBrickConfigClient()
        // A null result is logged here, and requireNotNull below then throws
        // IllegalArgumentException before anything is written to the adapter.
        val previousConfig = configClient.readConfig(target)
        if (previousConfig == null) {
            log("ERROR: Cannot get Brick Config")
        } else {
            log("Got Brick Config OK")
            log("MAC: ${previousConfig.mac}")
        }
        // Refuse to flash without a readable configuration or if the adapter identity changed.
        requireNotNull(previousConfig) {
            "Cannot verify the adapter's network configuration. No firmware was sent."
        }
        require(HlBrickConfigProtocol.matchesTarget(previousConfig, target)) {
            "The adapter identity changed. No firmware was sent."
        }

        // The version read, the pool check, the exact bundle size of 66 files and the minimum
        // version check all run before backupConfig and the download, so any failure here leaves
        // the adapter untouched.
        val previousVersion = readVersion(target)
        HlUpdateVersion.requireSupportedPool(previousVersion)
        require(files.size == 66) { "The complete official adapter file bundle is required." }
        if (HlUpdateVersion.isBelowMinimum(previousVersion)) {
            error("Cannot Upgrade From Version:\n$previousVersion\nto Version\n5.2 Build 738.0 Rel")
        }

        // The backup is taken only once every check has passed, just before the first write.
        backupConfig(previousConfig)

        val firmwareDownloader = UdpFirmwareDownloader(log)
        val download = firmwareDownloader.download(
            host = target.address,
            image = image,
            onProgress = onProgress,
        )

        onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.REBOOTING, "Rebooting Target System", image.size, image.size))
        delay(UdpDownloadProtocol.POST_REBOOT_HOLD_MS)

        // The first wait reports RECONNECTING; its pair holds the target as rediscovered, whose
        // address may differ from the original, and the version it read.
        var recovered = waitForAdapterAfterReboot(
            original = target,
            imageBytes = image.size,
            config = previousConfig,
            downloader = firmwareDownloader,
            onProgress = onProgress,
            finalReadback = false,
        )
        var reconnectedTarget = recovered.first

        if (files.isNotEmpty()) {
            // The target returned after the transfer becomes the original for the second wait.
            reconnectedTarget = transferOfficialFiles(
                target = reconnectedTarget,
                files = files,
                imageBytes = image.size,
                onProgress = onProgress,
            )
            onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.REBOOTING_FILES, "Rebooting Target System", image.size, image.size))
            delay(UdpDownloadProtocol.POST_REBOOT_HOLD_MS)
            // finalReadback true switches progress to VERIFYING, and the version read here is the
            // one checked and returned.
            recovered = waitForAdapterAfterReboot(
                original = reconnectedTarget,
                imageBytes = image.size,
                config = previousConfig,
                downloader = firmwareDownloader,
                onProgress = onProgress,
                finalReadback = true,
            )
            reconnectedTarget = recovered.first
        }

        val finalVersion = recovered.second
        HlUpdateVersion.requireTargetReadback(finalVersion)
        onProgress(
            FirmwareUpdateProgress(
                FirmwareUpdateStage.DONE,
                HlUpdateVersion.officialSuccessMessage(finalVersion),
                image.size,
                image.size,
            ),
        )

        return FirmwareUpdateResult(
            host = target.address,
            recoveredHost = reconnectedTarget.address,
            boardName = download.application.name.ifBlank { target.systemName },
            previousVersion = previousVersion,
            reportedVersion = finalVersion,
            imageBytes = image.size,
        )
    }

    private suspend fun transferOfficialFiles(
        target: AdapterTarget,
        files: List<HlBrickFile>,
        imageBytes: Int,
        onProgress: (FirmwareUpdateProgress) -> Unit,
    ): AdapterTarget {
        onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.FORMATTING_FLASH, "Formatting Flash File System", 0, files.size))
        // Formatting gets a 70-second network timeout on its own connection.
        withLocalAdapterConnection(target, netTimeoutMs = 70_000) { connection ->
            HlFileClient(connection, log).formatFlash()
        }
        delay(2_000)

        // The adapter is rediscovered by name after formatting; if no unit answers within about
        // 2.2 seconds, the pre-format target is reused.
        val postFormatTarget = discover(
            preferredSystemName = target.systemName,
            timeoutMs = 2_200,
            broadcasts = 2,
            intervalMs = 800,
        ).firstOrNull() ?: target

        withLocalAdapterConnection(postFormatTarget, netTimeoutMs = 70_000) { connection ->
            val fileClient = HlFileClient(connection, log)
            // Each upload callback is forwarded as a TRANSFERRING_FILES stage, with the file name
            // after a literal backslash in the detail text.
            fileClient.uploadFiles(files) { index, total, fileName ->
                onProgress(
                    FirmwareUpdateProgress(
                        stage = FirmwareUpdateStage.TRANSFERRING_FILES,
                        detail = "Transfer File: FILES\\$fileName",
                        bytesSent = index,
                        bytesTotal = total,
                    ),
                )
            }
            // The reboot is requested on the same connection right after the last file, before the
            // connection is closed.
            fileClient.rebootTarget()
        }
        return postFormatTarget
    }

    // Returns on the first discovered unit that yields a non-blank version; otherwise it throws
    // once 180 seconds have passed.
    private suspend fun waitForAdapterAfterReboot(
        original: AdapterTarget,
        imageBytes: Int,
        config: HlBrickConfigRecord?,
        downloader: UdpFirmwareDownloader,
        onProgress: (FirmwareUpdateProgress) -> Unit,
        finalReadback: Boolean = false,
    ): Pair<AdapterTarget, String> {
        val started = TimeSource.Monotonic.markNow()
        val deadline = started + UdpDownloadProtocol.RECONNECT_TIMEOUT_MS.milliseconds
        var latestTarget = original
        var configPackets = 0
        var lastConfigPacketAt: TimeMark? = null

        while (deadline.hasNotPassedNow()) {
            val udpResponded = downloader.pingOnce(latestTarget.address)
            // Until a config packet has been sent, time is measured from the start of the wait, so
            // with UDP silent throughout, packets go out at about 30, 60, 90, 120 and 150 seconds
            // and then stop.
            val timeSinceConfig = lastConfigPacketAt?.elapsedNow() ?: started.elapsedNow()
            val policyDueForConfig = timeSinceConfig >= HlBrickConfigProtocol.SEND_AFTER_UDP_FAIL_MS.milliseconds

            // While UDP stays silent, repeat the config packet every 30s, up to five times.
            if (!udpResponded && config != null && configPackets < HlBrickConfigProtocol.MAX_CONFIG_SENDS && policyDueForConfig) {
                log("WARNING: Cannot Connect via UPD")
                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.SENDING_CONFIG, "Sending Config Packet...", imageBytes, imageBytes))
                log("Sending Config Packet...")
                // A failed send is ignored but still counts toward the limit of five.
                runCatching { HlBrickConfigClient().sendConfig(config) }
                configPackets += 1
                lastConfigPacketAt = TimeSource.Monotonic.markNow()
            }

            val stage = if (finalReadback) FirmwareUpdateStage.VERIFYING else FirmwareUpdateStage.RECONNECTING
            val message = if (finalReadback) "Checking the final firmware version..." else "Reconnecting To System.."
            onProgress(FirmwareUpdateProgress(stage, message, imageBytes, imageBytes))

            // Discovery always searches by the original system name, and a hit replaces
            // latestTarget so later pings go to the newest address.
            val discovered = discover(original.systemName, timeoutMs = 2_200, broadcasts = 2, intervalMs = 800).firstOrNull()
            if (discovered != null) {
                latestTarget = discovered
                // The 3-second timeout keeps each polling round short.
                val version = readVersion(latestTarget, netTimeoutMs = 3_000)
                if (!version.isNullOrBlank()) {
                    log("Reconnecting To System..")
                    return latestTarget to version
                }
            }

            // Each round takes at least this second plus the ping, discovery and version read.
            delay(UdpDownloadProtocol.RECONNECT_POLL_MS)
        }

        error(
            "The selected adapter did not reconnect with a readable version. " +
                "Update completion is unverified; do not disconnect its power.",
        )
    }

    // Owns one UnitConnection for the duration of block and always tears it down, whether block
    // returns or throws.
    private suspend fun <T> withLocalAdapterConnection(
        target: AdapterTarget,
        netTimeoutMs: Long,
        block: suspend (UnitConnection) -> T,
    ): T {
        val connection = UnitConnection()
        return try {
            connection.init(
                name = target.systemName,
                addr = target.address,
                port = target.port,
                password = "",
                netTimeoutMs = netTimeoutMs,
            )
            // Connecting is retried twice with 500 ms per attempt before the error propagates.
            connection.connectWithRetryAsync(retries = 2, timeoutMs = 500)
            // On success the connection is closed with any close failure ignored, and block's
            // result is returned.
            block(connection).also {
                runCatching { connection.closeAsync() }
            }
        } catch (error: Throwable) {
            // On failure the close is attempted with its own errors ignored, and the original
            // error is rethrown.
            runCatching { connection.closeAsync() }
            throw error
        } finally {
            // The connection's scope is cancelled on every path, after closing has been attempted.
            connection.scope.cancel()
        }
    }

    companion object {
        private const val TAG = "HlUpdate"

        internal fun macFromSystemName(systemName: String): String {
            // Takes the text after the last space, or the whole name if there is none; "Pool:
            // 12-34-56" gives "12-34-56", which contains '-' and becomes "00-C0-33-12-34-56",
            // while "ABC" is returned unchanged.
            val token = systemName.substringAfterLast(' ', systemName).trim()
            return if ('-' in token) "00-C0-33-$token" else token
        }
    }
}
