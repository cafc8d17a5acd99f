/*
 * Drives the equipment API of a logged-in connection against the adapter stub through withUnit.
 * Reads cover state, configuration, clock, weather, history and alerts, and each write is checked
 * by reading it back. Some tests replace a stub handler with stub.on to shape a reply. Where they
 * wrap the handler captured from stub.handlers, the stub's own answer still goes out. The asserted
 * values are whatever the stub serves, so they follow the stub's fixed state.
 */
package com.velromex

import com.velromex.messages.SLSimpleBoolData
import com.velromex.messages.config.EquipmentConfigurationMessage
import com.velromex.messages.config.SLSetEquipmentConfigurationData
import com.velromex.messages.config.SLSystemTimeData
import com.velromex.messages.config.withSpaManualHeat
import com.velromex.modules.getSystemTimeAsync
import com.velromex.modules.setSystemTimeAsync
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import stubs.AdapterStub
import stubs.PayloadWriter

class EquipmentTest {
    @Test
    fun readsPoolStatus() = withUnit { stub, conn ->
        val state = conn.equipment.getEquipmentStateAsync(null)
        assertEquals(70, state.airTemp)
        // Bodies are compared as (current temperature, set point) pairs, in the order the reply
        // lists them.
        assertEquals(listOf(78 to 82, 98 to 102), state.bodies.map { it.currentTemp to it.setPoint })
        // Circuit ids and states come from the stub's own state, so this check follows the stub
        // rather than fixed numbers.
        assertEquals(stub.state.circuits.map { it.id to it.state }, state.circuitArray.map { it.id to it.state })
        assertEquals(listOf(740, 3200, 5), listOf(state.pH, state.saltPPM, state.cleanerDelay))
    }

    @Test
    fun readsConfiguration() = withUnit { _, conn ->
        val eq = conn.equipment
        val controller = eq.getControllerConfigAsync(null)
        assertEquals(listOf("Spa", "Cleaner", "Pool Light", "Pool"), controller.circuitArray.map { it.name })
        assertEquals(1, controller.controllerId)
        val config = eq.getEquipmentConfigurationAsync(null)
        assertEquals(listOf(2500, 3000), config.pumps.single().circuits.map { it.speed })
        // getCircuitName resolves index 0 to "Spa", the first name in the controller's circuit
        // list above.
        assertEquals("Spa", EquipmentConfigurationMessage.getCircuitName(config, 0))
        assertEquals(controller.circuitArray.map { it.name }, eq.getAllCircuitNamesAsync(null).circuits.map { it.circuitName })
        assertEquals("Pool", eq.getCircuitDefinitionsAsync(null).circuits.single { it.id == 2 }.circuitName)
        assertEquals(20, eq.getCustomNamesAsync(null).names.size)
    }

    @Test
    fun changesConfiguration() = withUnit { _, conn ->
        val eq = conn.equipment
        val config = eq.getEquipmentConfigurationAsync(null)
        // The set reply's value must be true, and the next read must show manualHeat, so the stub
        // keeps the changed configuration.
        assertTrue(eq.setEquipmentConfigurationAsync(config.withSpaManualHeat(true), 0, null).value)
        assertTrue(eq.getEquipmentConfigurationAsync(null).misc.manualHeat)
        // After the configuration set, the controller config still reports showAlarms as 0.
        assertEquals(0, eq.getControllerConfigAsync(null).showAlarms)
        eq.setCustomNameAsync(3, "Waterfall", null)
        assertEquals("Waterfall", eq.getCustomNamesAsync(null).names[3])
        // A non-ASCII name must survive the round trip unchanged.
        eq.setCustomNameAsync(4, "Crème", null)
        assertEquals("Crème", eq.getCustomNamesAsync(null).names[4])
        // Before these calls the state read gives air 70, first body 78 and cleaner delay 5;
        // afterwards it gives 72, 77 and 0. So calibration arguments 2 and -1 moved air up by 2
        // and the first body down by 1, and cancelDelayAsync cleared the delay.
        eq.setTemperatureCalibrationAsync(2, -1, 0, null)
        eq.cancelDelayAsync(null)
        val state = eq.getEquipmentStateAsync(null)
        assertEquals(listOf(72, 77, 0), listOf(state.airTemp, state.bodies[0].currentTemp, state.cleanerDelay))
    }

    @Test
    fun aSetConfigurationEventBeforeItsAckDecodesWithTheControllerType() = withUnit { stub, conn ->
        var configReply = ByteArray(0)
        val getConfig = stub.handlers.getValue(12566)
        // The captured 12566 handler still builds the reply. Its first payload byte is overwritten
        // with 0x0e, and the payload is kept in configReply for the set handler below.
        stub.on(12566) { req -> getConfig(req)?.let { AdapterStub.Reply(it.action, it.payload.also { p -> p[0] = 0x0e; configReply = p }) } }
        val setConfig = stub.handlers.getValue(12568)
        // Before answering the set, the stub pushes a 12568 message carrying the captured payload
        // minus its first 8 bytes. It then sleeps 200 ms, so the push reaches the client before
        // the ack.
        stub.on(12568) { req -> req.session.send(12568, configReply.copyOfRange(8, configReply.size), req.senderId); Thread.sleep(200); setConfig(req) }
        var pushed: SLSetEquipmentConfigurationData? = null
        // once registers a one-shot listener. The pushed event must decode as
        // SLSetEquipmentConfigurationData with four four-button remotes, the count expected for
        // controller type 0x0e set above.
        conn.once("setEquipmentConfiguration") { pushed = it as SLSetEquipmentConfigurationData }
        val eq = conn.equipment
        assertTrue(eq.setEquipmentConfigurationAsync(eq.getEquipmentConfigurationAsync(null), 0, null).value)
        assertEquals(4, pushed!!.remotes.fourButton.size)
        assertEquals(0x0e, eq.getEquipmentConfigurationAsync(null).controllerType)
    }

    @Test
    fun setsAndReadsTheClock() = withUnit { _, conn ->
        val eq = conn.equipment
        val time = LocalDateTime(2025, 3, 9, 14, 30, 15)
        eq.setSystemTimeAsync(time, false, null)
        // The read must return the exact date and DST flag that were set.
        val read = eq.getSystemTimeAsync(null)
        assertEquals(time to false, read.date to read.adjustForDST)
        assertEquals(1, read.dayOfWeek) // a Sunday
        // handleSuspendErrors runs the callback overloads that take a leading 1 and hands them the
        // continuation. The set and get must still round-trip a date without seconds.
        conn.handleSuspendErrors<SLSimpleBoolData> { eq.setSystemTimeAsync(1, LocalDateTime(2026, 1, 2, 3, 4), true, it) }
        val cont = conn.handleSuspendErrors<SLSystemTimeData> { eq.getSystemTimeAsync(1, it) }
        assertEquals(LocalDateTime(2026, 1, 2, 3, 4) to true, cont.date to cont.adjustForDST)
    }

    @Test
    fun readsWeatherHistoryAndAlerts() = withUnit { _, conn ->
        val eq = conn.equipment
        assertEquals(3, eq.getWeatherForecastAsync(null).dayData.size)
        val from = LocalDateTime(2025, 6, 1, 8, 30)
        val history = eq.getHistoryDataAsync(from, LocalDateTime(2025, 6, 1, 12, 0), null)
        // A window from 08:30 to 12:00 yields pool temperatures at hours 9 to 12. The single pool
        // run starts exactly at the from time.
        assertEquals(listOf(9, 10, 11, 12), history.poolTemps.map { it.time.hour })
        assertEquals(listOf(from), history.poolRuns.map { it.on })
        assertTrue(eq.getHistoryDataAsync(null, null, null).airTemps.size in 23..25) // the last day, hourly
        assertEquals(listOf("Spa heater on", "Cleaner delay"), eq.getSystemAlertsAsync().alerts)
    }

    @Test
    fun alertsAreDistinctAndATruncatedReplyFails() = withUnit { stub, conn ->
        val texts = listOf("Low flow", "  ", "Low flow", "Freeze")
        // The replacement reply is a count, then for each alert an int32 1 followed by its text,
        // then five zero int32 words.
        stub.on(12582) { req ->
            val w = PayloadWriter().int32(texts.size)
            texts.forEach { w.int32(1).slString(it) }
            req.reply(w.int32(0).int32(0).int32(0).int32(0).int32(0).toByteArray())
        }
        // Blank and repeated texts are dropped, and order of first appearance is kept, so four
        // texts become two.
        assertEquals(listOf("Low flow", "Freeze"), conn.equipment.getSystemAlertsAsync().alerts)
        // A reply holding only a count of 0 lacks the trailing words, so parsing must fail with a
        // message starting "Truncated".
        stub.on(12582) { req -> req.reply(PayloadWriter().int32(0).toByteArray()) }
        val error = assertFailsWith<IllegalArgumentException> { conn.equipment.getSystemAlertsAsync() }
        assertTrue(error.message!!.startsWith("Truncated"))
    }
}
