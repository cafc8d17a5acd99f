/*
 * A function object that returns the little-endian Short at the given offset of the big-endian buffer.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadUInt16LE : (PlatformBuffer, Int) -> Short {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Short = java.lang.Short.reverseBytes(buffer.getShort(offset))
}
