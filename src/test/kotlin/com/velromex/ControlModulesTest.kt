/*
 * Exercises the Body, Circuit, Pump, Schedule, Chlor, Chem and User modules through a
 * UnitConnection to an adapter stub, each test getting both from withUnit. A test makes the
 * module's async calls and then checks the effect in one of two ways: by reading it back through
 * the connection, with getEquipmentStateAsync or a module getter, or by inspecting what the stub
 * recorded in stub.control. Values a test never sets, such as the pool set point 82 or the salt
 * level 3200, come from the stub's own data.
 */
package com.velromex

import com.velromex.data.BodyIndex
import com.velromex.data.HeatModes
import com.velromex.data.LightCommands
import com.velromex.data.SchedTypes
import com.velromex.messages.Outbound
import com.velromex.modules.Body
import com.velromex.modules.Chem
import com.velromex.modules.Chlor
import com.velromex.modules.Circuit
import com.velromex.modules.Pump
import com.velromex.modules.Schedule
import com.velromex.modules.User
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import stubs.AdapterStub
import stubs.control

class ControlModulesTest {
    @Test
    fun heatingChangesTheBody() = withUnit { _, conn ->
        val body = Body(conn)
        assertTrue(body.setSetPointAsync(BodyIndex.SPA, 100, null).value)
        body.setCoolSetPointAsync(BodyIndex.POOL, 85, null)
        body.setHeatModeAsync(BodyIndex.SPA, HeatModes.HEAT_MODE_SOLAR_PREFERRED, null)
        val (pool, spa) = conn.equipment.getEquipmentStateAsync(null).bodies
        // Only the pool cool set point was changed, to 85, so its set point 82 and heat mode 0
        // stay as they were. The spa takes set point 100 and solar-preferred heat mode, read back
        // as 2, while its cool set point 104 is untouched.
        assertEquals(listOf(82, 85, 0), listOf(pool.setPoint, pool.coolSetPoint, pool.heatMode))
        assertEquals(listOf(100, 104, 2), listOf(spa.setPoint, spa.coolSetPoint, spa.heatMode))
    }

    @Test
    fun circuitsAndLightsReachTheUnit() = withUnit { stub, conn ->
        val circuit = Circuit(conn)
        assertTrue(circuit.setCircuitStateAsync(1, true, null).value)
        circuit.sendLightCommandAsync(LightCommands.LIGHT_CMD_COLOR_RED, null)
        circuit.setCircuitAsync(3, 5, 16, 0, true, 4, null)
        circuit.sendSetCircuit(2, 105, 0, 0, false, 7, null)
        circuit.setCircuitRuntimeByIdAsync(6, 720, null)
        assertEquals(listOf(1 to 0, 0 to 7, 0 to 4, 1 to 0), conn.equipment.getEquipmentStateAsync(null).circuitArray.map { it.state to it.colorPos })
        // The stub keys circuits by id plus 499, so circuit 3 is stored at 502, circuit 2 at 501,
        // and circuit 6's run time at 505.
        assertEquals(listOf(4, 16, 0, true), stub.control.circuitInfo.getValue(502).run { listOf(nameIndex, function, circuitInterface, freeze) })
        assertEquals(6, stub.control.circuitInfo.getValue(501).nameIndex)
        assertEquals(mapOf(505 to 720), stub.control.runTimes)
        // LIGHT_CMD_COLOR_RED is recorded by the stub as command 15.
        assertEquals(15, stub.control.lightCommand)
    }

    @Test
    fun pumpSpeedLandsInItsCircuitSlot() = withUnit { _, conn ->
        val pump = Pump(conn)
        pump.setPumpSpeedAsync(1, 1, 45, false, null)
        val status = pump.getPumpStatusAsync(1, null)
        assertEquals(8, status.pumpCircuits.size)
        // The 45 lands in the second of the eight slots with isRPMs false, while slot 0 keeps
        // circuit 6 at 2500, which is also the pump's reported RPM.
        assertEquals(listOf(6 to 2500, 1 to 45), status.pumpCircuits.take(2).map { it.circuitId to it.speed })
        assertFalse(status.pumpCircuits[1].isRPMs)
        assertTrue(status.isRunning)
        assertEquals(2500, status.pumpRPMs)
        assertFailsWith<IllegalArgumentException> { pump.setPumpSpeedAsync(1, 3, 2000, true, null) }
    }

    @Test
    fun scheduleIsAddedSetAndDeleted() = withUnit { _, conn ->
        val schedule = Schedule(conn)
        val id = schedule.addNewScheduleEventAsync(SchedTypes.RUNONCE, null).value.toInt()
        assertEquals(listOf(id), schedule.getScheduleDataAsync(SchedTypes.RUNONCE, null).data.map { it.scheduleId })
        val out = Outbound()
        val days = out.encodeDayMask(arrayOf("Mon", "Wed", "Sun"))
        assertTrue(schedule.setScheduleEventByIdAsync(id, 6, out.encodeTime("0730"), out.encodeTime("2215"), days, 1, 3, 84, null).value)
        val set = schedule.getScheduleDataAsync(SchedTypes.RUNONCE, null).data.single()
        // The times round-trip through minutes after midnight, so "2215" is sent as 1335. The mask
        // 69 is the sum of the three day bits and decodes back to the days in DAY_VALUES order.
        assertEquals(listOf<Any>(id, 6, "0730", "2215", 69, listOf("Mon", "Wed", "Sun"), 84),
            listOf(set.scheduleId, set.circuitId, set.startTime, set.stopTime, set.dayMask, set.days, set.heatSetPoint))
        assertTrue(schedule.deleteScheduleEventByIdAsync(id, null).value)
        assertEquals(emptyList(), schedule.getScheduleDataAsync(SchedTypes.RUNONCE, null).data)
        // Deleting the run-once event leaves the recurring list with its single entry.
        assertEquals(1, schedule.getScheduleDataAsync(SchedTypes.RECURRING, null).data.size)
    }

    @Test
    fun chlorinatorOutputsAreReadBack() = withUnit { _, conn ->
        val chlor = Chlor(conn)
        chlor.setIntellichlorOutputAsync(65, 15, null)
        chlor.setIntellichlorIsActiveAsync(false, null)
        val config = chlor.getIntellichlorConfigAsync(null)
        assertEquals(listOf(65, 15, 3200), listOf(config.poolSetPoint, config.spaSetPoint, config.salt))
        assertFalse(config.installed)
    }

    @Test
    fun chemistryValuesAreTheUnits() = withUnit { stub, conn ->
        val chem = Chem(conn)
        val data = chem.getChemicalDataAsync(null)
        // pH, its set point and the saturation come back as decimals, and the saturation can be
        // negative.
        assertEquals(listOf(7.40, 7.60, -0.16), listOf(data.pH, data.pHSetPoint, data.saturation))
        assertEquals(listOf(650, 700, 3, 2, 300, 30, 80, 3200, 78, 0),
            data.run { listOf(orp, orpSetPoint, pHTankLevel, orpTankLevel, calcium, cyanuricAcid, alkalinity, saltPPM, temperature, balance) })
        val from = LocalDateTime(2026, 3, 1, 8, 0)
        val to = LocalDateTime(2026, 3, 1, 20, 30)
        val history = chem.getChemHistoryDataAsync(from, to, null)
        assertEquals(13, history.phPoints.size)
        // Every pH point lies inside the 08:00 to 20:30 window, and no ORP run ends after its
        // close.
        assertTrue(history.phPoints.all { it.time in from..to } && history.orpRuns.all { it.off <= to })
        assertEquals(listOf(7.36, 7.38, 7.40), history.phPoints.take(3).map { it.pH })
        // The first ORP history point is 10 below the stub's current ORP.
        assertEquals(listOf(stub.control.orp - 10), history.orpPoints.take(1).map { it.orp })
        assertEquals(3 to 2, history.phRuns.size to history.orpRuns.size)
    }

    @Test
    fun usersAreListedAndAPasswordIsSetWithTheChallenge() = withUnit { stub, conn ->
        val user = User(conn)
        assertEquals(listOf(1 to "admin", 2 to "guest"), user.getAllUsers(null)!!.users.map { it.id to it.userName })
        assertTrue(user.setUserPasswordById(null, 2, "newpass")!!.value)
        // The stored password is the challenge-encrypted form of "newpass", not the text. users[1]
        // is the user with id 2 in the list above.
        assertContentEquals(AdapterStub.encryptChallenge("newpass", stub.challenge), stub.control.users[1].password)
    }
}
