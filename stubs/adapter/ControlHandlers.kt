// Stand-in for the pool controller's network adapter (a device these machines lack): the control
// requests (heating, circuits and lights, pumps, schedules, chlorinator, chemistry, users),
// answered from the shared AdapterState and the ControlState below, encoded with java.nio on its own.
package stubs

import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.log10
import kotlin.math.roundToInt

/** Request actions of the control modules; each reply is action + 1 unless noted. */
object ControlActions {
    const val SET_HEAT_SET_POINT = 12528
    const val SET_HEAT_MODE = 12538
    const val SET_COOL_SET_POINT = 12590
    const val SET_CIRCUIT_INFO = 12520
    const val SET_CIRCUIT_STATE = 12530
    const val SET_CIRCUIT_RUNTIME = 12550
    const val SET_LIGHT_STATE = 12556
    const val GET_PUMP_STATUS = 12584
    const val SET_PUMP_SPEED = 12586
    /** Pushed to every client after a schedule is set or deleted. */
    const val SCHEDULE_CHANGED = 12501
    const val GET_SCHEDULES = 12542
    const val ADD_SCHEDULE = 12544
    const val DELETE_SCHEDULE = 12546
    const val SET_SCHEDULE = 12548
    const val GET_CHLOR_CONFIG = 12572
    const val SET_CHLOR_ENABLED = 12574
    const val SET_CHLOR_OUTPUT = 12576
    const val GET_CHEM_DATA = 12592
    /** Answered with HistoryDataPending 12597, then the data as [CHEM_HISTORY_DATA]. */
    const val GET_CHEM_HISTORY = 12596
    const val CHEM_HISTORY_DATA = 12506
    const val GET_USERS = 8160
    const val SET_USER_PASSWORD = 8162
}

/**
 * The unit's state that only the control requests use. Handlers lock on the stand-in's
 * [AdapterState] while they use it. Wire ids as the unit numbers them: circuits 500 up (the
 * library's circuit n is 499 + n), schedules 700 up (schedule n is 699 + n).
 */
class ControlState {
    class PumpSlot(var circuitId: Int, var speed: Int, var isRPMs: Boolean)

    /** Eight circuit slots; type 3 is variable speed and flow. Slot circuit ids are the library's. */
    class Pump(val type: Int, val slots: List<PumpSlot>)

    class Schedule(val id: Int, val type: Int, var circuitId: Int, var startTime: Int, var stopTime: Int,
                   var dayMask: Int, var flags: Int, var heatCmd: Int, var heatSetPoint: Int)

    class CircuitInfo(val nameIndex: Int, val function: Int, val circuitInterface: Int, val freeze: Boolean)

    class User(val id: Int, val name: String, var password: ByteArray = ByteArray(16))

    val pumps = listOf(Pump(3, List(8) { PumpSlot(0, 0, false) }.also {
        it[0].apply { circuitId = 6; speed = 2500; isRPMs = true }
        it[1].apply { circuitId = 1; speed = 3000; isRPMs = true }
    }))

    val schedules = mutableListOf(Schedule(700, 0, 505, 480, 1080, 127, 0, 4, 0))
    var nextScheduleId = 701

    /** Set by set circuit (12520), keyed by the circuit's wire id; its color position goes to [AdapterState]. */
    val circuitInfo = HashMap<Int, CircuitInfo>()
    val runTimes = HashMap<Int, Int>()
    var lightCommand = -1

    var chlorEnabled = true
    var poolOutput = 50
    var spaOutput = 20
    var superChlorTimer = 0

    /** pH and ORP and their set points as the unit sends them (pH in hundredths), salt in 50 ppm units. */
    var pH = 740
    var orp = 650
    var pHSetPoint = 760
    var orpSetPoint = 700
    var pHTank = 3
    var orpTank = 2
    var calcium = 300
    var cyanuricAcid = 30
    var alkalinity = 80
    var salt = 64

    val users = listOf(User(1, "admin"), User(2, "guest"))

    /** Saturation index in hundredths for water at [tempF]: pH + temperature, calcium and alkalinity factors − 12.1. */
    fun saturation(tempF: Int): Int =
        ((pH / 100.0 + (tempF - 32) / 75.0 + log10(calcium.toDouble()) - 0.4 +
            log10(alkalinity - cyanuricAcid / 3.0) - 12.1) * 100).roundToInt()
}

private val controlStates: MutableMap<AdapterStub, ControlState> = Collections.synchronizedMap(WeakHashMap())

/** This stand-in's [ControlState]. */
val AdapterStub.control: ControlState get() = controlStates.getOrPut(this) { ControlState() }

private fun PayloadWriter.uint16BE(value: Int) = uint8(value shr 8).uint8(value)

private fun AdapterStub.body(id: Int) = state.bodies.first { it.id == id }

private fun AdapterStub.circuit(id: Int) = state.circuits.first { it.id == id }

private fun ControlState.schedule(id: Int) = schedules.first { it.id == id }

/** Registers the handlers of the control requests; a request for an unknown id gets BadParameter. */
internal fun AdapterStub.installControlHandlers() {
    val c = control
    fun bodyValue(req: AdapterStub.Request, set: (AdapterState.Body, Int) -> Unit): AdapterStub.Reply {
        val r = req.reader()
        r.int32() // controller id
        val body = r.int32()
        val value = r.int32()
        synchronized(state) { set(body(body), value) }
        return req.reply()
    }
    on(ControlActions.SET_HEAT_SET_POINT) { req -> bodyValue(req) { b, v -> b.setPoint = v } }
    on(ControlActions.SET_COOL_SET_POINT) { req -> bodyValue(req) { b, v -> b.coolSetPoint = v } }
    on(ControlActions.SET_HEAT_MODE) { req -> bodyValue(req) { b, v -> b.heatMode = v } }

    on(ControlActions.SET_CIRCUIT_STATE) { req ->
        val r = req.reader()
        r.int32() // controller id
        val id = r.int32()
        val on = r.int32()
        synchronized(state) { circuit(id).state = on }
        req.reply()
    }
    on(ControlActions.SET_CIRCUIT_INFO) { req ->
        val r = req.reader()
        r.int32() // controller id
        val id = r.int32()
        val info = ControlState.CircuitInfo(r.int32(), r.int32(), r.int32(), r.int32() != 0)
        val colorPos = r.int32()
        synchronized(state) {
            circuit(id).colorPos = colorPos
            c.circuitInfo[id] = info
        }
        req.reply()
    }
    on(ControlActions.SET_CIRCUIT_RUNTIME) { req ->
        val r = req.reader()
        r.int32() // controller id
        val id = r.int32()
        val runTime = r.int32()
        synchronized(state) {
            circuit(id)
            c.runTimes[id] = runTime
        }
        req.reply()
    }
    on(ControlActions.SET_LIGHT_STATE) { req ->
        val r = req.reader()
        r.int32() // controller id
        val command = r.int32()
        synchronized(state) { c.lightCommand = command }
        req.reply()
    }

    on(ControlActions.GET_PUMP_STATUS) { req ->
        val r = req.reader()
        r.int32() // controller id
        val index = r.int32()
        val w = PayloadWriter()
        synchronized(state) {
            val pump = c.pumps[index]
            // Runs at the speed of its first slot whose circuit is on.
            val running = pump.slots.firstOrNull { s -> state.circuits.any { it.id == s.circuitId + 499 && it.state != 0 } }
            val rpms = if (running?.isRPMs == true) running.speed else 0
            val gpms = if (running != null && !running.isRPMs) running.speed else 0
            w.int32(pump.type).int32(if (running != null) 1 else 0).int32(rpms * rpms / 6000 + gpms * 10)
                .int32(rpms).int32(0).int32(gpms).int32(0)
            pump.slots.forEach { w.int32(it.circuitId).int32(it.speed).int32(if (it.isRPMs) 1 else 0) }
        }
        req.reply(w.toByteArray())
    }
    on(ControlActions.SET_PUMP_SPEED) { req ->
        val r = req.reader()
        r.int32() // controller id
        val index = r.int32()
        val slot = r.int32()
        val speed = r.int32()
        val isRPMs = r.int32() != 0
        synchronized(state) { c.pumps[index].slots[slot].apply { this.speed = speed; this.isRPMs = isRPMs } }
        req.reply()
    }

    on(ControlActions.GET_SCHEDULES) { req ->
        val r = req.reader()
        r.int32() // 0
        val type = r.int32()
        val w = PayloadWriter()
        synchronized(state) {
            val list = c.schedules.filter { it.type == type }
            w.int32(list.size)
            list.forEach {
                w.int32(it.id).int32(it.circuitId).int32(it.startTime).int32(it.stopTime).int32(it.dayMask)
                    .int32(it.flags).int32(it.heatCmd).int32(it.heatSetPoint)
            }
        }
        req.reply(w.toByteArray())
    }
    on(ControlActions.ADD_SCHEDULE) { req ->
        val r = req.reader()
        r.int32() // 0
        val type = r.int32()
        val id = synchronized(state) {
            ControlState.Schedule(c.nextScheduleId++, type, state.circuits.first().id, 480, 1080, 127, 0, 4, 0)
                .also { c.schedules.add(it) }.id
        }
        req.reply(PayloadWriter().int32(id).toByteArray())
    }
    on(ControlActions.SET_SCHEDULE) { req ->
        val r = req.reader()
        r.int32() // 0
        val id = r.int32()
        val values = List(7) { r.int32() }
        synchronized(state) {
            c.schedule(id).apply {
                circuitId = values[0]; startTime = values[1]; stopTime = values[2]; dayMask = values[3]
                flags = values[4]; heatCmd = values[5]; heatSetPoint = values[6]
            }
        }
        broadcast(ControlActions.SCHEDULE_CHANGED)
        req.reply()
    }
    on(ControlActions.DELETE_SCHEDULE) { req ->
        val r = req.reader()
        r.int32() // controller id
        val id = r.int32()
        synchronized(state) { c.schedules.remove(c.schedule(id)) }
        broadcast(ControlActions.SCHEDULE_CHANGED)
        req.reply()
    }

    on(ControlActions.GET_CHLOR_CONFIG) { req ->
        val w = PayloadWriter()
        synchronized(state) {
            w.int32(if (c.chlorEnabled) 1 else 0).int32(0).int32(c.poolOutput)
                .int32(c.spaOutput).int32(c.salt).int32(0).int32(c.superChlorTimer)
        }
        req.reply(w.toByteArray())
    }
    on(ControlActions.SET_CHLOR_OUTPUT) { req ->
        val r = req.reader()
        r.int32() // controller id
        val pool = r.int32()
        val spa = r.int32()
        synchronized(state) {
            c.poolOutput = pool
            c.spaOutput = spa
        }
        req.reply()
    }
    on(ControlActions.SET_CHLOR_ENABLED) { req ->
        val r = req.reader()
        r.int32() // controller id
        val enabled = r.int32() != 0
        synchronized(state) { c.chlorEnabled = enabled }
        req.reply()
    }

    // Chemistry status: marker 42, then big-endian fields (salt little-endian), 40 bytes in all.
    on(ControlActions.GET_CHEM_DATA) { req ->
        val w = PayloadWriter().int32(0x2a).uint8(0)
        synchronized(state) {
            val temp = state.bodies[0].currentTemp
            val saturation = c.saturation(temp)
            w.uint16BE(c.pH).uint16BE(c.orp).uint16BE(c.pHSetPoint).uint16BE(c.orpSetPoint).bytes(ByteArray(12))
                .uint8(c.pHTank).uint8(c.orpTank).uint8(saturation)
                .uint16BE(c.calcium).uint16BE(c.cyanuricAcid).uint16BE(c.alkalinity).uint16(c.salt)
                .uint8(temp).bytes(ByteArray(2))
                .uint8((if (saturation < -30) 1 else 0) or (if (saturation > 30) 2 else 0))
        }
        req.reply(w.toByteArray())
    }
    // History: a pH and an ORP point each hour from the start of the range, a dosing run every sixth.
    on(ControlActions.GET_CHEM_HISTORY) { req ->
        val r = req.reader()
        r.int32() // 0
        val from = r.slDateTime()
        val to = r.slDateTime()
        val times = generateSequence(from) { it.plusHours(1) }.takeWhile { !it.isAfter(to) }.toList()
        val (pH, orp) = synchronized(state) { c.pH to c.orp }
        val w = PayloadWriter()
        w.int32(times.size)
        times.forEachIndexed { k, t -> w.slDateTime(t).int32(pH + (k % 5 - 2) * 2) }
        w.int32(times.size)
        times.forEachIndexed { k, t -> w.slDateTime(t).int32(orp + (k % 5 - 2) * 5) }
        for (first in listOf(0, 3)) {
            val runs = times.filterIndexed { k, t -> k % 6 == first && !t.plusMinutes(10).isAfter(to) }
            w.int32(runs.size)
            runs.forEach { w.slDateTime(it).slDateTime(it.plusMinutes(10)) }
        }
        req.session.send(ControlActions.GET_CHEM_HISTORY + 1, senderId = req.senderId)
        AdapterStub.Reply(ControlActions.CHEM_HISTORY_DATA, w.toByteArray())
    }

    on(ControlActions.GET_USERS) { req ->
        val w = PayloadWriter()
        synchronized(state) {
            w.int32(c.users.size)
            c.users.forEach { w.int32(it.id).slString(it.name) }
        }
        req.reply(w.toByteArray())
    }
    // Comes after a challenge (14 → 15): the new password encoded with that challenge, 16 bytes.
    on(ControlActions.SET_USER_PASSWORD) { req ->
        val r = req.reader()
        val id = r.int32()
        val password = r.bytes(16)
        synchronized(state) { c.users.first { it.id == id }.password = password }
        req.reply()
    }
}
