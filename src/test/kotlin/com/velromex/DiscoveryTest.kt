/*
 * Checks unit discovery against a local adapter stub. A direct search must return exactly the
 * stub's unit. A background search must reach the stub's UDP 1444 listener. Once closed, the
 * finder must refuse further searches.
 */
package com.velromex

import com.velromex.data.LocalUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.AdapterStub
import stubs.AdapterUdp

class DiscoveryTest {
    @Test
    fun findsTheStandInOnceSearchesInTheBackgroundAndFailsAfterClose() = runBlocking {
        AdapterStub().start().use { stub ->
            val finder = FindUnits()
            val expected = LocalUnit("/127.0.0.1:1444", 2, stub.port, AdapterUdp.GATEWAY_TYPE, AdapterUdp.GATEWAY_SUBTYPE, stub.systemName)
            assertEquals(listOf(expected), finder.searchAsync(timeoutMs = 1_500L, broadcasts = 3, intervalMs = 100L))

            val queried = CountDownLatch(1)
            // search() is checked only through the stub's log: the latch opens on the first line
            // starting "udp 1444", and the test waits up to two seconds for it.
            stub.log = { if (it.startsWith("udp 1444")) queried.countDown() }
            finder.search()
            assertTrue(queried.await(2, TimeUnit.SECONDS))
            finder.close()
            assertFailsWith<IllegalStateException> { finder.searchAsync(500L, 1, 50L) }
            Unit
        }
    }
}
