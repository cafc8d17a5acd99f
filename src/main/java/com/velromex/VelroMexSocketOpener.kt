/*
 * Lets callers open a VelroMexSocket by invoking this object like a function.
 */
package com.velromex

internal object VelroMexSocketOpener {
    suspend operator fun invoke(host: String, port: Int): VelroMexSocket = openVelroMexSocket(host, port)
}
