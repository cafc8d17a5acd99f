// Stand-in for the pool controller's network adapter (a device these machines lack): the unit's
// state, which requests change and later reads return. Handlers lock on it while they use it.
package stubs

class AdapterState {
    class Body(val id: Int, var currentTemp: Int, var heatStatus: Int, var setPoint: Int, var coolSetPoint: Int, var heatMode: Int)

    /** [function] indexes the circuit definitions (0 generic, 1 spa, 2 pool, 5 cleaner, 7 light). */
    class Circuit(val id: Int, var name: String, var state: Int = 0, var colorSet: Int = 0, var colorPos: Int = 0, var colorStagger: Int = 0, var delay: Int = 0, val function: Int = 0)

    /** Body 0 is the pool, body 1 the spa. */
    val bodies = listOf(Body(0, 78, 0, 82, 90, 0), Body(1, 98, 1, 102, 104, 3))

    /** Circuit ids start at 500, as the unit numbers them. */
    val circuits = listOf(
        Circuit(500, "Spa", function = 1), Circuit(501, "Cleaner", delay = 5, function = 5),
        Circuit(502, "Pool Light", function = 7), Circuit(505, "Pool", state = 1, function = 2),
    )

    var airTemp = 70
}
