/*
 * A function object that returns the signed Byte from the buffer's get at the given offset.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

internal object ReadInt8 : (PlatformBuffer, Int) -> Byte {
    override fun invoke(buffer: PlatformBuffer, offset: Int): Byte = buffer.get(offset)
}
