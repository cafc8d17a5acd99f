/*
 * Three on/off pump timing options tied to heater cooldown and valve movement.
 */
package com.velromex.messages.config

data class Delays(
    val poolPumpOnDuringHeaterCooldown: Boolean,
    val spaPumpOnDuringHeaterCooldown: Boolean,
    val pumpOffDuringValveAction: Boolean
)
