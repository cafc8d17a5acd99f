/*
 * Stand-in for the com.ditchoom.buffer library's factory (see PlatformBuffer.kt): allocates and
 * wraps heap buffers.
 */
package com.ditchoom.buffer

import java.nio.ByteBuffer

interface BufferFactory {
    fun allocate(size: Int): PlatformBuffer
    fun wrap(array: ByteArray): PlatformBuffer

    companion object
}

private object HeapBufferFactory : BufferFactory {
    override fun allocate(size: Int) = PlatformBuffer(ByteBuffer.allocate(size))
    override fun wrap(array: ByteArray) = PlatformBuffer(ByteBuffer.wrap(array))
}

val BufferFactory.Companion.Default: BufferFactory
    get() = HeapBufferFactory

@get:JvmName("getDefaultFactory")
val BufferFactory.Companion.default: BufferFactory
    get() = HeapBufferFactory
