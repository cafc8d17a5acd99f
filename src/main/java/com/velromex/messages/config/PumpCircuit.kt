/*
 * Holds one circuit's pump setting; speed and flow are mutable and nullable, so either may be
 * unset.
 */
package com.velromex.messages.config

data class PumpCircuit(
        val id: Int,
        val circuit: Int, // Circuit / Equipment ID
        var speed: Int?, // Speed for the specific Circuit / Equipment
        var flow: Int?, // Flow for the specific Circuit / Equipment
        val units: Int
);
