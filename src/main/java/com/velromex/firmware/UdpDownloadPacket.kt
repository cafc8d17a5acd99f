/*
 * Holds one packet's header fields and its byte body. Without the overrides below, the data class
 * would compare arrays by reference, so two packets with the same bytes would not match.
 */
package com.velromex.firmware

data class UdpDownloadPacket(
    val command: UByte,
    val status: UByte,
    val extra: Int,
    val param: Int,
    val body: ByteArray,
) {
    // Compares the body by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UdpDownloadPacket) return false
        return command == other.command && status == other.status &&
            extra == other.extra && param == other.param &&
            body.contentEquals(other.body)
    }

    override fun hashCode(): Int {
        // The hash mixes the fields with 31 and uses contentHashCode, so packets that are equal by
        // content always hash the same.
        var result = command.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + extra
        result = 31 * result + param
        result = 31 * result + body.contentHashCode()
        return result
    }
}
