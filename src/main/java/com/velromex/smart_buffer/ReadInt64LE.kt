/*
 * A function object that returns the little-endian Long at the given offset of the big-endian buffer.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadInt64LE : (PlatformBuffer, Int) -> Long {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Long = java.lang.Long.reverseBytes(buffer.getLong(offset))
}
