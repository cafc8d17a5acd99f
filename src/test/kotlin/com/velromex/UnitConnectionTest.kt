/*
 * Exercises UnitConnection against the adapter stub. The cases are a full connect, login, ping,
 * version read and close; a connect that times out when the stub stays silent; a wrong password;
 * and a command the stub rejects. connection only runs init, so each test chooses the connect call
 * it checks.
 */
package com.velromex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.AdapterStub

class UnitConnectionTest {
    private fun connection(stub: AdapterStub, password: String) = UnitConnection().apply {
        init("test", "127.0.0.1", stub.port, password, 5_000L)
    }

    @Test
    fun connectsLogsInPingsReadsVersionAndCloses() = runBlocking {
        AdapterStub(password = "secret").start().use { stub ->
            val conn = connection(stub, "secret")
            conn.connectWithRetryAsync(retries = 1, timeoutMs = 2_000L)
            // The stub tracks registered client ids. The connection's own id must be the only one,
            // and closeAsync must remove it.
            assertEquals(setOf(conn.clientId), stub.clientIds)
            assertTrue(conn.ping().value)
            assertEquals(stub.version, conn.getVersionAsync(7).version)
            conn.closeAsync()
            assertEquals(emptySet(), stub.clientIds)
        }
    }

    @Test
    fun unansweredAddClientEndsTheAttemptAfterItsTimeout() = runBlocking {
        AdapterStub().start().use { stub ->
            stub.on(12522) { null }
            val started = System.nanoTime()
            assertFails { connection(stub, "").connectWithRetryAsync(retries = 0, timeoutMs = 500L) }
            assertTrue(System.nanoTime() - started < 3_000_000_000L)
        }
    }

    @Test
    fun wrongPasswordFailsAuthentication() = runBlocking {
        AdapterStub(password = "secret").start().use { stub ->
            assertFailsWith<VelroMexAuthenticationException> { connection(stub, "wrong").connectAsync() }
            Unit
        }
    }

    @Test
    fun rejectedActionFails() = runBlocking {
        AdapterStub().start().use { stub ->
            val conn = connection(stub, "")
            conn.connectAsync()
            // The stub rejects 4242, and sendActionAndWait must surface that as an
            // IllegalStateException naming the command.
            val error = assertFailsWith<IllegalStateException> { conn.sendActionAndWait(4242, 2_000L) }
            assertEquals("Adapter rejected command 4242", error.message)
            conn.closeAsync()
        }
    }
}
