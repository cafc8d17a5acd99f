/*
 * A function object that returns the little-endian Int at the given offset of the big-endian buffer.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadInt32LE : (PlatformBuffer, Int) -> Int {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Int = java.lang.Integer.reverseBytes(buffer.getInt(offset))
}
