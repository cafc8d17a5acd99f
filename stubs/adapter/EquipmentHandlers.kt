// Stand-in for the pool controller's network adapter (a device these machines lack): the Equipment
// requests (state, configuration, names, clock, weather, history, alerts), answered from the shared
// AdapterState and this file's own state, encoded with PayloadWriter (java.nio) on its own.
package stubs

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** Equipment request actions (reply id − 1) the stand-in answers; the same numbers as the library's ResponseIDs. */
internal object EquipmentActions {
    const val GET_SYSTEM_TIME = 8110
    const val SET_SYSTEM_TIME = 8112
    const val WEATHER_FORECAST = 9807
    const val HISTORY_DATA_REPLY = 12502
    const val CIRCUIT_DEFINITIONS = 12510
    const val EQUIPMENT_STATE = 12526
    const val CONTROLLER_CONFIG = 12532
    const val HISTORY = 12534
    const val NUM_CIRCUIT_NAMES = 12558
    const val CIRCUIT_NAMES = 12561
    const val CUSTOM_NAMES = 12562
    const val SET_CUSTOM_NAME = 12564
    const val EQUIPMENT_CONFIGURATION = 12566
    const val SET_EQUIPMENT_CONFIGURATION = 12568
    const val SET_TEMPERATURE_CALIBRATION = 12570
    const val CANCEL_DELAY = 12580
    const val SYSTEM_ALERTS = 12582
}

/** The unit's state that only the Equipment requests read and change. */
private class EquipmentUnit {
    /**
     * The clock is read once, when the handlers are installed, and then stays put, unlike a real
     * controller's clock, which keeps running; only SET_SYSTEM_TIME moves it, and GET_SYSTEM_TIME
     * and the weather reply return the stored value.
     */
    var systemTime: LocalDateTime = LocalDateTime.now().withNano(0)
    var adjustForDst = true
    val customNames = MutableList(20) { "Custom ${it + 1}" }

    /** Offsets added to the air, pool and spa temperatures. */
    val calibration = IntArray(3)
    var showAlarms = 1
    val definitions = listOf(0 to "Generic", 1 to "Spa", 2 to "Pool", 5 to "Master Cleaner", 7 to "Light")
    val colors = listOf("White" to intArrayOf(255, 255, 255), "Blue" to intArrayOf(0, 0, 255), "Magenta" to intArrayOf(255, 0, 255))

    /** pH (×100), ORP, saturation, salt ppm, pH tank, ORP tank, alarms. */
    val chemistry = intArrayOf(740, 650, -5, 3200, 4, 5, 0)

    /** One VS pump (type 0x80) in slot 0 of 8: the pool at 2500 rpm, the spa at 3000, priming at 2800 rpm for 1 minute. */
    private val pumps = ByteArray(8 * 45).also { p ->
        p[0] = 0x80.toByte()
        p[1] = 1
        listOf(6 to 2500, 1 to 3000).forEachIndexed { i, (circuit, rpm) ->
            p[(i + 1) * 2 + 2] = circuit.toByte()
            p[(i + 1) * 2 + 3] = (rpm shr 8).toByte()
            p[i + 21] = rpm.toByte()
        }
        p[20] = (2800 shr 8).toByte()
        p[29] = 2800.toByte()
    }

    /**
     * The configuration sections in reply order: version, high speed circuits, valves, remotes,
     * heaters, delays, macros, misc, lights, pumps, salt generator, spa flow. A set request
     * replaces the sections from high speed circuits to salt generator.
     */
    val sections = mutableListOf(
        byteArrayOf(5, 2),
        ByteArray(16).also { it[0] = 6 },
        ByteArray(24).also { it[4] = 1; it[5] = 6 },
        ByteArray(44),
        byteArrayOf(0x12, 0, 0, 0),
        byteArrayOf(1, 0, 0, 0),
        ByteArray(4),
        ByteArray(8),
        ByteArray(8),
        pumps,
        ByteArray(4),
        byteArrayOf(0, 1, 0, 0, 0, 1, 10, 0),
    )
}

internal fun AdapterStub.installEquipmentHandlers() {
    val unit = EquipmentUnit()
    fun delayOf(id: Int) = state.circuits.firstOrNull { it.id == id }?.delay ?: 0

    on(EquipmentActions.EQUIPMENT_STATE) { req ->
        synchronized(state) {
            val w = PayloadWriter().int32(0).int32(0).int32(0)
                .int32(delayOf(505)).int32(delayOf(500)).int32(delayOf(501))
                .int32(state.airTemp + unit.calibration[0]).int32(state.bodies.size).int32(state.bodies.size)
            state.bodies.forEach { b ->
                w.int32(b.id).int32(b.currentTemp + unit.calibration[1 + b.id]).int32(b.heatStatus)
                    .int32(b.setPoint).int32(b.coolSetPoint).int32(b.heatMode)
            }
            w.int32(state.circuits.size)
            state.circuits.forEach { c -> w.int32(c.id).int32(c.state).int32(c.colorSet).int32(c.colorPos).int32(c.colorStagger).int32(c.delay) }
            unit.chemistry.forEach { w.int32(it) }
            req.reply(w.toByteArray())
        }
    }
    on(EquipmentActions.CONTROLLER_CONFIG) { req ->
        synchronized(state) {
            val pumps = unit.sections[9]
            val iFlow = (0 until 8).filter { pumps[it * 45].toInt() != 0 }.sumOf { 0x10 shl it }
            val w = PayloadWriter().int32(100).uint8(40).uint8(104).uint8(40).uint8(104)
                .uint8(0).uint8(2).uint8(0).uint8(0).int32(0x04 or iFlow).slString("Water Features")
                .int32(state.circuits.size)
            state.circuits.forEachIndexed { i, c ->
                w.int32(c.id).slString(c.name).uint8(i).uint8(c.function).uint8(0).uint8(0)
                    .uint8(c.colorSet).uint8(c.colorPos).uint8(c.colorStagger).uint8(c.id - 499).uint16(720).uint16(0)
            }
            w.int32(unit.colors.size)
            unit.colors.forEach { (name, rgb) -> w.slString(name).int32(rgb[0]).int32(rgb[1]).int32(rgb[2]) }
            (1..8).forEach { w.uint8(pumps[it * 2 + 2].toInt()) }
            req.reply(w.int32(0x7f).int32(unit.showAlarms).toByteArray())
        }
    }
    on(EquipmentActions.EQUIPMENT_CONFIGURATION) { req ->
        synchronized(state) {
            val w = PayloadWriter().uint8(2).uint8(0).uint8(0).uint8(0).int32(0)
            unit.sections.forEach { w.slBytes(it) }
            req.reply(w.toByteArray())
        }
    }
    on(EquipmentActions.SET_EQUIPMENT_CONFIGURATION) { req ->
        val r = req.reader()
        r.int32() // controller id
        val sections = List(10) { r.slBytes() }
        val showAlarms = r.int32()
        synchronized(state) {
            sections.forEachIndexed { i, s -> unit.sections[i + 1] = s }
            unit.showAlarms = showAlarms
        }
        req.reply()
    }
    on(EquipmentActions.NUM_CIRCUIT_NAMES) { req -> synchronized(state) { req.reply(PayloadWriter().int32(state.circuits.size).toByteArray()) } }
    on(EquipmentActions.CIRCUIT_NAMES) { req ->
        val r = req.reader()
        r.int32() // controller id
        val index = r.int32()
        val count = r.int32()
        synchronized(state) {
            val names = state.circuits.drop(index).take(count)
            val w = PayloadWriter().int32(names.size)
            names.forEach { w.slString(it.name) }
            req.reply(w.toByteArray())
        }
    }
    on(EquipmentActions.CIRCUIT_DEFINITIONS) { req ->
        val w = PayloadWriter().int32(unit.definitions.size)
        unit.definitions.forEach { (id, name) -> w.int32(id).slString(name) }
        req.reply(w.toByteArray())
    }
    on(EquipmentActions.CUSTOM_NAMES) { req ->
        synchronized(state) {
            val w = PayloadWriter().int32(unit.customNames.size)
            unit.customNames.forEach { w.slString(it) }
            req.reply(w.toByteArray())
        }
    }
    on(EquipmentActions.SET_CUSTOM_NAME) { req ->
        val r = req.reader()
        r.int32() // controller id
        val idx = r.int32()
        val name = r.slString()
        synchronized(state) { unit.customNames[idx] = name }
        req.reply()
    }
    on(EquipmentActions.SET_TEMPERATURE_CALIBRATION) { req ->
        val r = req.reader()
        r.int32() // controller id
        val offsets = IntArray(3) { r.int32() }
        synchronized(state) { offsets.copyInto(unit.calibration) }
        req.reply()
    }
    on(EquipmentActions.CANCEL_DELAY) { req ->
        synchronized(state) { state.circuits.forEach { it.delay = 0 } }
        req.reply()
    }
    on(EquipmentActions.GET_SYSTEM_TIME) { req ->
        synchronized(state) { req.reply(PayloadWriter().slDateTime(unit.systemTime).int32(if (unit.adjustForDst) 1 else 0).toByteArray()) }
    }
    on(EquipmentActions.SET_SYSTEM_TIME) { req ->
        val r = req.reader()
        val time = r.slDateTime()
        val dst = r.int32() != 0
        synchronized(state) {
            unit.systemTime = time
            unit.adjustForDst = dst
        }
        req.reply()
    }
    on(EquipmentActions.WEATHER_FORECAST) { req ->
        synchronized(state) {
            val now = unit.systemTime
            // The forecast is made up from fixed text and offsets from the current air temperature
            // rather than taken from a weather service as a real controller's is; with air at 75
            // the three days give highs 80, 81, 82 and lows 65, 66, 67.
            val w = PayloadWriter().int32(1).slString("00000").slDateTime(now).slDateTime(now)
                .slString(now.toLocalDate().toString()).slString("Sunny").int32(state.airTemp).int32(40)
                .slString("5 mph NW").int32(30).int32(state.airTemp - 20).int32(state.airTemp).int32(10).int32(3)
            (0 until 3).forEach { day ->
                w.slDateTime(now.plusDays(day.toLong())).int32(state.airTemp + 5 + day).int32(state.airTemp - 10 + day).slString("Sunny")
            }
            req.reply(w.int32(390).int32(1170).toByteArray())
        }
    }
    on(EquipmentActions.HISTORY) { req ->
        val r = req.reader()
        r.int32() // controller id
        val from = r.slDateTime()
        val to = r.slDateTime()
        req.session.send(req.action + 1, ByteArray(0), req.senderId)
        synchronized(state) {
            // History is synthesized here, not recorded: each of the five temperature series
            // repeats the current value at every whole hour from the first full hour at or after
            // from up to to, so 10:30 to 13:00 gives 11:00, 12:00 and 13:00, and a run is reported
            // over the whole range whenever its circuit or heater is on now.
            val first = from.truncatedTo(ChronoUnit.HOURS).let { if (it < from) it.plusHours(1) else it }
            val hours = generateSequence(first) { it.plusHours(1) }
                .takeWhile { !it.isAfter(to) }.toList()
            val w = PayloadWriter()
            val pool = state.bodies[0]
            val spa = state.bodies[1]
            listOf(state.airTemp, pool.currentTemp, pool.setPoint, spa.currentTemp, spa.setPoint).forEach { temp ->
                w.int32(hours.size)
                hours.forEach { w.slDateTime(it).int32(temp) }
            }
            // Runs: pool, spa, solar, heater, lights; one run over the whole range while it is on.
            val on = listOf(state.circuits.any { it.id == 505 && it.state != 0 }, state.circuits.any { it.id == 500 && it.state != 0 },
                false, state.bodies.any { it.heatStatus != 0 }, state.circuits.any { it.function == 7 && it.state != 0 })
            on.forEach { if (it) w.int32(1).slDateTime(from).slDateTime(to) else w.int32(0) }
            AdapterStub.Reply(EquipmentActions.HISTORY_DATA_REPLY, w.toByteArray())
        }
    }
    on(EquipmentActions.SYSTEM_ALERTS) { req ->
        synchronized(state) {
            val alerts = state.bodies.filter { it.heatStatus != 0 }.map { if (it.id == 0) "Pool heater on" else "Spa heater on" } +
                state.circuits.filter { it.delay > 0 }.map { "${it.name} delay" }
            val w = PayloadWriter().int32(alerts.size)
            alerts.forEach { w.int32(1).slString(it) }
            // One empty slot per pump, then the chlorinator, chemistry and other blocks, empty.
            val pumpCount = (0 until 8).count { unit.sections[9][it * 45].toInt() != 0 }
            w.int32(pumpCount).int32(1)
            repeat(pumpCount) { w.int32(0) }
            req.reply(w.int32(0).int32(0).int32(0).toByteArray())
        }
    }
}
