/*
 * A function object that returns the Double from the buffer's getDouble at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadDoubleBE : (PlatformBuffer, Int) -> Double {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Double = buffer.getDouble(offset)
}
