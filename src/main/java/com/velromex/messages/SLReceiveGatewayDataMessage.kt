/*
 * Parses a gateway reply. The constructor hands the buffer to readFromBuffer. After super.decode,
 * decode reads two flag bytes, an address string, a 16-bit port and two more flag bytes into
 * SLGateWayData.
 */
package com.velromex.messages

import com.ditchoom.buffer.PlatformBuffer

class SLReceiveGatewayDataMessage(buff: PlatformBuffer) : Inbound(0, 0) {
    private lateinit var data: SLGateWayData

    init {
        readFromBuffer(buff)
    }

    override fun decode() {
        super.decode()

        val gatewayFound = this.smartBuffer.readUInt8() != 0
        val licenseOK = this.smartBuffer.readUInt8() != 0
        val ipAddr = this.readSLString()
        val port = this.smartBuffer.readUInt16LE()
        val portOpen = this.smartBuffer.readUInt8() != 0
        val relayOn = this.smartBuffer.readUInt8() != 0

        data = SLGateWayData(gatewayFound, licenseOK, ipAddr, port, portOpen, relayOn)
    }

    /**
     * Throws if decode has not yet assigned data.
     */
    fun get(): SLGateWayData {
        return data
    }
}
