/*
 * Tests the remote gateway lookup. RemoteLogin runs against a local GatewayLookupServer, then the
 * retry rules of findGatewayWithRetry and the length check of readGatewayFrame are checked.
 * lookups turns a connect function into the name-to-RemoteLogin factory that findGatewayWithRetry
 * takes. attempts collects each attempt's report and swallows the final failure.
 */
package com.velromex

import com.velromex.messages.SLGateWayData
import io.ktor.utils.io.ByteReadChannel
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import stubs.GatewayLookupServer

class RemoteLoginTest {
    private fun lookups(connect: suspend (String, Int) -> VelroMexSocket) = { name: String ->
        RemoteLogin(name, connect, velroMexIoDispatcher)
    }

    private suspend fun attempts(timeouts: List<Long>, connect: suspend (String, Int) -> VelroMexSocket): List<GatewayLookupAttemptResult> {
        val results = mutableListOf<GatewayLookupAttemptResult>()
        // A retry delay of 0 keeps the tests from waiting between attempts. runCatching lets a run
        // that ends in failure still return its reports.
        runCatching { findGatewayWithRetry("known", timeouts, 0L, results::add, lookups(connect)) }
        return results
    }

    @Test
    fun findsAKnownNameAndAsksAgainOnceForAnUnknownOne() = runBlocking {
        GatewayLookupServer(mapOf("known" to ("127.0.0.1" to 6680)), port = 0).start().use { server ->
            val asked = AtomicInteger()
            // Each server log line starting "lookup" counts one request.
            server.log = { if (it.startsWith("lookup")) asked.incrementAndGet() }
            val create = lookups { _, _ -> openVelroMexSocket("127.0.0.1", server.port) }
            val login = create("known")
            assertEquals(SLGateWayData(true, true, "127.0.0.1", 6680, true, false), login.connectAsync())
            login.closeAsync()
            // After closeAsync the same login cannot connect again.
            assertFailsWith<IllegalStateException> { login.connectAsync() }

            assertFalse(create("unknown").connectAsync().gatewayFound)
            // There are three lookups, one for "known" and two for "unknown", so an unknown name
            // is asked once more before gatewayFound comes back false.
            assertEquals(3, asked.get())

            val reported = mutableListOf<GatewayLookupAttemptResult>()
            assertEquals(6680, findGatewayWithRetry("known", listOf(2_000L), 0L, reported::add, create).port)
            // A single timeout allows a single attempt, reported as a success with the port.
            assertEquals(listOf(true to 6680), reported.map { it.success to it.port })
        }
    }

    @Test
    fun retriesTimeoutsAndIoErrorsButNotOtherErrors() = runBlocking {
        val calls = AtomicInteger()
        // The first attempt hangs until its 200 ms timeout cancels it, and later attempts fail
        // with IOException. Both are retried while timeouts remain, so only the third reports
        // willRetry false.
        val transient = attempts(listOf(200L, 200L, 200L)) { _, _ ->
            if (calls.getAndIncrement() == 0) awaitCancellation() else throw IOException("Connection refused")
        }
        assertIs<TimeoutCancellationException>(transient[0].error)
        assertIs<IOException>(transient[2].error)
        assertEquals(listOf(true, true, false), transient.map { it.willRetry })

        // Any other exception ends the search at once: two timeouts, one report.
        val other = attempts(listOf(200L, 200L)) { _, _ -> error("No route to the lookup") }
        assertEquals(listOf(false), other.map { it.willRetry })
    }

    @Test
    fun readGatewayFrameChecksTheLength() = runBlocking {
        val login = RemoteLogin("known")
        // Builds an 8-byte little-endian header with the body length at offset 4.
        fun header(length: Int) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4, length).array()
        // 0x80000 - 7 would make the frame with its header 0x80000 + 1 bytes, one past the limit.
        // A negative length is refused too. 0x80000 - 8 gives exactly 0x80000 bytes, returned
        // whole with the header.
        assertFailsWith<IOException> { login.readGatewayFrame(ByteReadChannel(header(0x80000 - 7))) }
        assertFailsWith<IOException> { login.readGatewayFrame(ByteReadChannel(header(-1))) }
        assertEquals(0x80000, login.readGatewayFrame(ByteReadChannel(header(0x80000 - 8) + ByteArray(0x80000 - 8)))?.size)
    }
}
