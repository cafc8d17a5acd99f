/*
 * A function object that returns the Long from the buffer's getLong at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadInt64BE : (PlatformBuffer, Int) -> Long {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Long = buffer.getLong(offset)
}
