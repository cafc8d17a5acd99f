package com.velromex

import kotlinx.coroutines.runBlocking
import stubs.AdapterStub

/** Runs [block] on a connection logged in to a fresh adapter stand-in, then closes both. */
fun withUnit(block: suspend (AdapterStub, UnitConnection) -> Unit) = runBlocking {
    AdapterStub().start().use { stub ->
        val conn = UnitConnection().apply { init("test", "127.0.0.1", stub.port, "", 5_000L) }
        conn.connectAsync()
        block(stub, conn)
        conn.closeAsync()
    }
}
