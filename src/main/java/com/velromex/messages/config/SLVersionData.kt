/*
 * Tags a version string with an Int sender id, which fulfils the SLData senderId property.
 */
package com.velromex.messages.config

import com.velromex.messages.SLData

data class SLVersionData(
    override val senderId: Int,
    val version: String
) : SLData
