// The library's short example: connects to a unit's adapter, logs in, prints the adapter's version
// and the pool's state (bodies and circuits), and closes. Arguments: host port password.
package example

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.velromex.UnitConnection
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val (host, port, password) = args
    Logger.setMinSeverity(Severity.Warn)
    val conn = UnitConnection()
    conn.init("example", host, port.toInt(), password)
    conn.connectAsync()
    println("version: ${conn.getVersionAsync().version}")
    val state = conn.equipment.getEquipmentStateAsync(null)
    println("air: ${state.airTemp}")
    state.bodies.forEach { println("body ${it.id}: temp ${it.currentTemp}, set point ${it.setPoint}, heat mode ${it.heatMode}") }
    state.circuitArray.forEach { println("circuit ${it.id}: ${if (it.state != 0) "on" else "off"}") }
    conn.closeAsync()
}
