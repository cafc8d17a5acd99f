/*
 * Decodes inbound pump replies: decodePumpStatus reads unsigned little-endian 32-bit words from
 * msg strictly in sequence, and decodeSetPumpSpeed only acknowledges.
 */
package com.velromex.messages.config

import com.velromex.data.PumpTypes
import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class PumpMessage {
    companion object {
        fun decodePumpStatus(msg: Inbound): SLPumpStatusData {
            // Codes 1 to 3 map to the three IntelliFlo types; any other value, including 0,
            // becomes Invalid.
            val pumpType = when (msg.readUInt32LE()) {
                1 -> PumpTypes.PUMP_TYPE_INTELLIFLOVF
                2 -> PumpTypes.PUMP_TYPE_INTELLIFLOVS
                3 -> PumpTypes.PUMP_TYPE_INTELLIFLOVSF
                else -> PumpTypes.Invalid
            }
            // Each read advances msg, so these reads must stay in wire order.
            val isRunning = msg.readUInt32LE() != 0
            val pumpWatts = msg.readUInt32LE()
            val pumpRPMs = msg.readUInt32LE()
            val pumpUnknown1 = msg.readUInt32LE()
            val pumpGPMs = msg.readUInt32LE()
            val pumpUnknown2 = msg.readUInt32LE()

            val pumpCircuits = ArrayList<SLPumpCircuitData>()

            // Exactly eight circuit slots are always read, three words each, so 96 bytes follow
            // the seven 4-byte header words.
            val count = 8

            for (i in 0 until count) {
                val circuitId = msg.readUInt32LE()
                val speed = msg.readUInt32LE()
                val isRPMs = msg.readUInt32LE() != 0
                pumpCircuits.add(SLPumpCircuitData(circuitId, speed, isRPMs))
            }
            return SLPumpStatusData(msg.senderId, pumpCircuits, pumpType, isRunning, pumpWatts, pumpRPMs, pumpUnknown1, pumpGPMs, pumpUnknown2)
        }

        fun decodeSetPumpSpeed(msg: Inbound): SLSimpleBoolData {
            // The payload is not read; success is always reported
            return SLSimpleBoolData(msg.senderId, true)
        }
    }


}
