/*
 * Holds one circuit's settings; only nameIndex can be reassigned, and the three color fields
 * accept null.
 */
package com.velromex.messages.config

data class Circuit(
    val circuitId: Number,
    val name: String,
    var nameIndex: Number,
    val function: Number,
    val interfaceType: Number,
    val freeze: Number,
    val colorSet: Number?,
    val colorPos: Number?,
    val colorStagger: Number?,
    val eggTimer: Number,
    val deviceId: Number
)
