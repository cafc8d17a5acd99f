/*
 * Bundles optional encoding, size and buffer settings, each of which is mutable and null unless
 * set.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.PlatformBuffer

import java.nio.charset.Charset

data class SmartBufferOptions(
    var encoding: Charset? = null,
    var size: Int? = null,
    var buff: PlatformBuffer? = null
)
