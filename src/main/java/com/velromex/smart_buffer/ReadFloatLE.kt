/*
 * A function object that returns the Float from the buffer's getFloat at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadFloatLE : (PlatformBuffer, Int) -> Float {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Float = buffer.getFloat(offset)
}
