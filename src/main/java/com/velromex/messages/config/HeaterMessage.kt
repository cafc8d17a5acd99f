/*
 * Decodes heater replies to set-point and mode commands, turning each into a boolean result tied
 * to the reply's sender.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData

class HeaterMessage {
    companion object {
        /**
         * Always returns true and reads only senderId, so the reply arriving at all counts as
         * success.
         */
        fun decodeSetHeatSetPoint(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeCoolSetHeatSetPoint(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }

        fun decodeSetHeatModePoint(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }
    }
}
