/*
 * A function object that returns the Short from the buffer's getShort at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadUInt16LE : (PlatformBuffer, Int) -> Short {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Short = buffer.getShort(offset)
}
