/*
 * Bundles nine command groups into one immutable value, so code can pass a single object and reach
 * circuits, pumps, schedules and the rest through its properties. Being a data class, it compares
 * and copies by those nine references.
 */
package com.velromex.data

import com.velromex.messages.BodyCommands
import com.velromex.messages.ChemCommands
import com.velromex.messages.ChlorCommands
import com.velromex.messages.CircuitCommands
import com.velromex.messages.ConnectionCommands
import com.velromex.messages.EquipmentCommands
import com.velromex.messages.PumpCommands
import com.velromex.messages.ScheduleCommands
import com.velromex.messages.UserCommands

data class Controller(
    val circuits: CircuitCommands,
    val connection: ConnectionCommands,
    val equipment: EquipmentCommands,
    val chlor: ChlorCommands,
    val chem: ChemCommands,
    val schedules: ScheduleCommands,
    val pumps: PumpCommands,
    val bodies: BodyCommands,
    val user: UserCommands
)
