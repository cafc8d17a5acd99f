/*
 * Holds the fixed error message texts as compile-time constants in a singleton, so they can be
 * referenced without creating anything. The texts cover bad sizes, buffers, option objects,
 * offsets, lengths and out-of-bounds reads and writes.
 */
package com.velromex.smart_buffer

object Errors {
    const val INVALID_SMARTBUFFER_SIZE: String = "Invalid size provided. Size must be a valid integer greater than zero."
    const val INVALID_SMARTBUFFER_BUFFER = "Invalid ByteBuffer provided in SmartBufferOptions."
    const val INVALID_SMARTBUFFER_OBJECT =
        "Invalid SmartBufferOptions object supplied to SmartBuffer constructor or factory methods."
    /**
     * The NON_NUMBER variants add the requirement that the value be numeric.
     */
    const val INVALID_OFFSET = "An invalid offset value was provided."
    const val INVALID_OFFSET_NON_NUMBER = "An invalid offset value was provided. A numeric value is required."
    const val INVALID_LENGTH = "An invalid length value was provided."
    const val INVALID_LENGTH_NON_NUMBER = "An invalid length value was provided. A numeric value is required."
    /**
     * This message concerns the offset itself, while INVALID_TARGET_LENGTH concerns the length
     * moved from that offset.
     */
    const val INVALID_TARGET_OFFSET = "Target offset is beyond the bounds of the internal SmartBuffer data."
    const val INVALID_TARGET_LENGTH =
        "Specified length value moves cursor beyond the bounds of the internal SmartBuffer data."
    const val INVALID_READ_BEYOND_BOUNDS = "Attempted to read beyond the bounds of the managed data."
    const val INVALID_WRITE_BEYOND_BOUNDS = "Attempted to write beyond the bounds of the managed data."
}
