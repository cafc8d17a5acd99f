/*
 * A function object that returns the Int from the buffer's getInt at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadUInt32LE : (PlatformBuffer, Int) -> Int {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Int = buffer.getInt(offset)
}
