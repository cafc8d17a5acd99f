/*
 * Bundles a configuration's unparsed integer lists, one list per section, in an immutable data
 * class that compares by value.
 */
package com.velromex.messages.config

data class RawData(
    val versionData: List<Int>,
    val highSpeedCircuitData: List<Int>,
    val valveData: List<Int>,
    val remoteData: List<Int>,
    val heaterConfigData: List<Int>,
    val delayData: List<Int>,
    val macroData: List<Int>,
    val miscData: List<Int>,
    val lightData: List<Int>,
    val pumpData: List<Int>,
    val sgData: List<Int>,
    val spaFlowData: List<Int>
)
