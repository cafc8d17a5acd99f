/*
 * Decodes replies to circuit and light commands into a success flag tagged with the reply's sender
 * id.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class CircuitMessage { //TODO handle incorrect response id here as well as a true/false response
    companion object {
        /**
         * Reads nothing from the payload, so any reply passed in yields true; the other three
         * decoders work the same way.
         */
        fun decodeSetCircuit(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeSetCircuitState(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeSetLight(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeSetCircuitRunTime(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }
    }
}
