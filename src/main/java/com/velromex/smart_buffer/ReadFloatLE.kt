/*
 * A function object that returns the little-endian Float at the given offset of the big-endian buffer.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadFloatLE : (PlatformBuffer, Int) -> Float {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Float = java.lang.Float.intBitsToFloat(java.lang.Integer.reverseBytes(buffer.getInt(offset)))
}
