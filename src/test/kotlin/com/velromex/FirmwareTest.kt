/*
 * Runs the firmware tools against the adapter stub over loopback. It covers reading and changing
 * the network record, pinging the loader, and a full image-and-file update with its stage
 * sequence. It also covers the version checks that gate an update before it starts and after it
 * ends. files holds one HlBrickFile per official name, with distinct sizes and contents. image
 * builds a 1,500-byte image with a NUL-terminated version text at offset 1,200, the form the
 * stub's loader turns into its reported version on reboot.
 */
package com.velromex

import com.velromex.firmware.AdapterTarget
import com.velromex.firmware.FirmwareUpdateStage
import com.velromex.firmware.FirmwareUpdateStage.*
import com.velromex.firmware.HlBrickConfigClient
import com.velromex.firmware.HlBrickConfigProtocol
import com.velromex.firmware.HlBrickFile
import com.velromex.firmware.HlFileProtocol
import com.velromex.firmware.HlUpdateSession
import com.velromex.firmware.HlUpdateVersion
import com.velromex.firmware.UdpFirmwareDownloader
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.AdapterStub

class FirmwareTest {
    /**
     * File i is 10 + i bytes all equal to i, so a missing, swapped or truncated file shows in the
     * final map comparison.
     */
    private val files = HlFileProtocol.OFFICIAL_FILE_NAMES.mapIndexed { i, name -> HlBrickFile(name, ByteArray(10 + i) { i.toByte() }) }

    /**
     * The bytes count up through the byte range. The version text and its NUL overwrite them from
     * offset 1,200, and the stub reports that text up to the NUL once the whole image is written.
     */
    private fun image(version: String) = ByteArray(1_500) { it.toByte() }.also { "$version\u0000".toByteArray().copyInto(it, 1_200) }

    private fun target(stub: AdapterStub) = AdapterTarget(stub.systemName, "127.0.0.1", stub.port)

    @Test
    fun readsTheNetworkRecordAndSendsAChangedOne() = runBlocking {
        AdapterStub().start().use { stub ->
            val client = HlBrickConfigClient()
            val record = client.readConfig(target(stub))!!
            assertEquals(listOf("127.0.0.1", "255.0.0.0", "00-C0-33-5A-C3-1E", stub.systemName, "1.0"),
                listOf(record.ip, record.netmask, record.mac, record.hlBrickName, record.platformVersion))
            assertEquals(stub.port, record.tcpPort)

            // The four bytes at the netmask offset, read little-endian, give the word 0xFFFFFF00,
            // which parses back as 255.255.255.0.
            val raw = record.rawRecord.copyOf().also { byteArrayOf(0, -1, -1, -1).copyInto(it, HlBrickConfigProtocol.OFFSET_NETMASK) }
            client.sendConfig(HlBrickConfigProtocol.parseRecord(raw)!!)
            // The set gets no answer, and a query on 444 may be answered before 1444 takes the set.
            withTimeout(5_000) { while (client.readConfig(target(stub))!!.netmask != "255.255.255.0") delay(50) }
        }
    }

    @Test
    fun theLoaderAnswersAHostGivenByName() = runBlocking {
        // pingOnce must resolve the upper-case host name and get an answer from the loopback
        // loader within one second.
        AdapterStub().start().use { assertTrue(UdpFirmwareDownloader().pingOnce("LOCALHOST", timeoutMs = 1_000)) }
    }

    @Test
    fun updatesImageAndFilesAndReadsTheTargetVersionBack() = runBlocking {
        AdapterStub().start().use { stub ->
            val session = HlUpdateSession()
            // discover searches by the stub's system name and must find exactly one target.
            val target = session.discover(stub.systemName, timeoutMs = 1_000, broadcasts = 2, intervalMs = 100).single()
            assertEquals(AdapterStub.DEFAULT_VERSION, session.readVersion(target))
            val image = image("POOL: 5.2 Build 738.0 Rel")
            val stages = mutableListOf<FirmwareUpdateStage>()
            // The progress callback appends a stage only when it differs from the last one, so
            // repeated reports within a stage collapse into one entry.
            val result = session.update(target, image, files) { if (stages.lastOrNull() != it.stage) stages += it.stage }

            assertEquals(listOf(GETTING_VERSION, CONNECTING_UDP, FOUND_BOARD, STARTING_LOADER, DOWNLOADING, REBOOTING,
                RECONNECTING, FORMATTING_FLASH, TRANSFERRING_FILES, REBOOTING_FILES, VERIFYING, DONE), stages)
            // The result must report the stub's old version, the version embedded in the image,
            // and the stub's name as the board.
            assertEquals(listOf(AdapterStub.DEFAULT_VERSION, "POOL: 5.2 Build 738.0 Rel", stub.systemName),
                listOf(result.previousVersion, result.reportedVersion, result.boardName))
            assertContentEquals(image, stub.firmware.image)
            // The stub must hold the exact image and every file by name with identical bytes.
            assertEquals(files.associate { it.name to it.bytes.toList() }, stub.firmware.files.mapValues { it.value.toList() })
        }
    }

    @Test
    fun refusesBeforeWritingABundleThatIsNotTheOfficialFilesAndAnUnsupportedVersion() = runBlocking {
        // Each case changes one thing: a bundle without the first official file, or an adapter
        // version one build above the supported range.
        for ((version, bundle, message) in listOf(
            Triple(AdapterStub.DEFAULT_VERSION, files.drop(1), "The complete official adapter file bundle is required."),
            Triple("POOL: 5.2 Build 739.0 Rel", files, "This adapter version is outside the supported update range. No firmware was sent."),
        )) AdapterStub(version = version).start().use { stub ->
            val error = assertFailsWith<IllegalArgumentException> { HlUpdateSession().update(target(stub), image("POOL: 5.2 Build 738.0 Rel"), bundle) }
            assertEquals(message, error.message)
            // Neither the loader nor the flash file system received anything, so both checks run
            // before any transfer.
            assertTrue(stub.firmware.image.isEmpty() && stub.firmware.files.isEmpty())
        }
    }

    @Test
    fun anImageWithoutTheTargetVersionFailsTheReadback() = runBlocking {
        AdapterStub().start().use { stub ->
            val error = assertFailsWith<IllegalArgumentException> { HlUpdateSession().update(target(stub), image("POOL: 5.2 Build 737.0 Rel"), files) }
            assertEquals("The adapter did not report the expected firmware after reconnecting. Update completion is unverified.", error.message)
            // The stub still took the image, since its version now reads the 737.0 text.
            assertEquals("POOL: 5.2 Build 737.0 Rel", stub.version)
        }
    }

    @Test
    fun versionRulesKeepTheSupportedRangeAndAnEqualReadback() {
        // The supported range includes both ends, 4.0 build 222.0 and 5.2 build 738.0.
        listOf("POOL: 4.0 Build 222.0 Rel", "POOL: 5.2 Build 738.0 Rel").forEach(HlUpdateVersion::requireSupportedPool)
        // A version just below the range, one just above, a SPA prefix and null are all rejected.
        listOf("POOL: 4.0 Build 221.9 Rel", "POOL: 5.2 Build 738.1 Rel", "SPA: 5.2 Build 736.0 Rel", null).forEach {
            assertFailsWith<IllegalArgumentException> { HlUpdateVersion.requireSupportedPool(it) }
        }
        HlUpdateVersion.requireTargetReadback("POOL: 5.2 Build 738.0 Rel")
        // The readback needs the exact text: "738" without ".0" fails, and so does an older build.
        listOf("POOL: 5.2 Build 738 Rel", "POOL: 5.2 Build 736.0 Rel").forEach {
            assertFailsWith<IllegalArgumentException> { HlUpdateVersion.requireTargetReadback(it) }
        }
    }
}
