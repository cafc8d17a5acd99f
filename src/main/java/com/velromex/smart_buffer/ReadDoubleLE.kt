/*
 * A function object that returns the little-endian Double at the given offset of the big-endian buffer.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadDoubleLE : (PlatformBuffer, Int) -> Double {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Double = java.lang.Double.longBitsToDouble(java.lang.Long.reverseBytes(buffer.getLong(offset)))
}
