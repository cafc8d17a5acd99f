/*
 * Holds the fields parseRecord decodes from a 100-byte brick config record, with the raw record
 * kept so it can be sent back unchanged.
 */
package com.velromex.firmware

data class HlBrickConfigRecord(
    val rawRecord: ByteArray,
    val ip: String,
    val netmask: String,
    val gateway: String,
    val dns: String,
    val mac: String,
    val hlBrickName: String,
    val tcpPort: Int,
    val platformVersion: String,
)
