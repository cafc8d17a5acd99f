/*
 * Decodes inbound controller messages into typed data objects; each public decode function
 * consumes fields from an Inbound strictly in wire order, so the sequence of read calls is the
 * message layout. The equipment-configuration decoders split their payload into integer arrays and
 * pass each one to a private helper that picks values by fixed index and bit, with pump blocks
 * handled by getNumPumps and getPumpData. decodeGetEquipmentConfiguration also stores the
 * controller type and expansion count in UnitConnection, and decodeSetEquipmentConfiguration later
 * reads those stored values instead of decoding them. Small predicates classify controller types
 * for the speed and remote helpers and for getCircuitName.
 */
package com.velromex.messages.config

import com.velromex.UnitConnection
import com.velromex.data.PumpTypes
import com.velromex.messages.Inbound
import com.velromex.messages.SLSimpleBoolData
import kotlinx.datetime.isoDayNumber

/**
 * Has no instance members; all decoding goes through companion functions, which keep no state here
 * between calls apart from the UnitConnection fields written by decodeGetEquipmentConfiguration.
 */
class EquipmentConfigurationMessage
{

    companion object {

        /**
         * Reads a 32-bit count followed by that many pairs of an explicit 32-bit id and a string,
         * keeping the ids exactly as sent; a count of zero yields an empty list.
         */
        fun decodeCircuitDefinitions(msg: Inbound): SLCircuitNamesData {
            val cnt = msg.readUInt32LE()
            val circuitList = mutableListOf<SLCircuitIdName>()
            for(ii in 0..< cnt) {
                val id = msg.readUInt32LE()
                val circuitName = msg.readSLString()

                val circuitIdName = SLCircuitIdName(id, circuitName)
                circuitList.add(circuitIdName)
            }
            return SLCircuitNamesData(msg.senderId, circuitList)
        }

        /**
         * Reads only a single unsigned byte and returns it as a count; nothing else in the message
         * is consumed.
         */
        fun decodeNCircuitNames(msg: Inbound): Int { return msg.readUInt8() }

        /**
         * Unlike decodeCircuitDefinitions, the stream carries no ids here: after the 32-bit count,
         * each string gets a position-based id starting at 1, so the third name becomes id 3. A
         * count of zero makes the range 1..0 empty.
         */
        fun decodeCircuitNames(msg: Inbound): SLCircuitNamesData
        {
                val size = msg.readUInt32LE()
                val circuitList = mutableListOf<SLCircuitIdName>()
                for (id in 1..size)
                {
                    val circuitName = msg.readSLString()
                    val idName = SLCircuitIdName(id, circuitName)
                    circuitList.add(idName)
                }
                return SLCircuitNamesData(msg.senderId, circuitList)
        }

        fun decodeControllerConfig(msg: Inbound): SLControllerConfigData {
            // The raw controller id is offset by 99, so a raw value of 100 becomes 1.
            val controllerId = msg.readInt32LE() - 99
            val minSetPoint = IntArray(2) { 0 }
            val maxSetPoint = IntArray(2) { 0 }

            // Set points are interleaved on the wire as min[0], max[0], min[1], max[1], one byte
            // each.
            for(ii in 0 until 2) {
                minSetPoint[ii] = msg.readUInt8()
                maxSetPoint[ii] = msg.readUInt8()
            }

            val degC = msg.readUInt8() != 0
            val controllerType = msg.readUInt8()
            val hwType = msg.readUInt8()
            val controllerData = msg.readUInt8()
            val equipFlags = msg.readInt32LE()
            val genCircuitName = msg.readSLString()
            val circuitCount = msg.readInt32LE()

            val circuitArray = mutableListOf<Circuit>()

            // Each circuit record is a 32-bit id, a string, eight single bytes, a 16-bit egg timer
            // and two trailing bytes skipped below; the raw id is offset by 499, so 500 becomes 1.
            for(ii in 0..< circuitCount) {
                val circuitId = msg.readInt32LE() - 499
                val name = msg.readSLString()
                val nameIndex = msg.readUInt8()
                val function = msg.readUInt8()
                val interfaceType = msg.readUInt8()
                val freeze = msg.readUInt8()
                val colorSet = msg.readUInt8()
                val colorPos = msg.readUInt8()
                val colorStagger = msg.readUInt8()
                val deviceId = msg.readUInt8()
                val eggTimer = msg.readUInt16LE()

                val circuit = Circuit(circuitId,name,nameIndex, function, interfaceType,freeze, colorSet, colorPos, colorStagger, eggTimer, deviceId)
                circuitArray.add(circuit)
                // Skips the two bytes that close each circuit record so that the next iteration
                // starts on the next id.
                msg.incrementReadOffset(2)
            }

            // Remapped only after every record has been read, so the stream position is
            // unaffected: indexes below 101 shift by 1 (5 becomes 6), the rest shift by 99 (101
            // becomes 200).
            for(circuit in circuitArray) {
                circuit.nameIndex = if( circuit.nameIndex.toInt() < 101 ) circuit.nameIndex.toInt() + 1 else circuit.nameIndex.toInt() + 99
            }

            val colorCount = msg.readInt32LE()

            val colorArray = mutableListOf<SLNameColor>()
            for(ii in 0..<colorCount) {
                // Kotlin evaluates arguments left to right, so the name is read first and then
                // three 32-bit values in stream order, each cut to its low byte (0x1FF becomes
                // 0xFF).
                val nameColor = SLNameColor(msg.readSLString(), SLColor(
                    (msg.readInt32LE() and 0xFF),
                    (msg.readInt32LE() and 0xFF),
                    (msg.readInt32LE() and 0xFF) ))
                colorArray.add(nameColor)
            }

            // Always exactly eight pump circuit bytes; this count is fixed rather than read from
            // the stream.
            val pumpCircuitCount = 8
            val pumpCircuitArray = IntArray(pumpCircuitCount) { 0 }

            for(ii in 0..< pumpCircuitCount) {
                pumpCircuitArray[ii] = msg.readUInt8()
            }

            val interfaceTabFlags = msg.readInt32LE()
            val showAlarms = msg.readInt32LE()

            // Maps the low 16 bits of equipFlags to the Equipment arguments in order, bit 0 first;
            // equipFlags 0x0005 sets only the first and third. Any higher bits are read but
            // dropped.
            val equipment = Equipment(
                        (equipFlags and 0x00000001 == 0x00000001),
                        (equipFlags and 0x00000002 == 0x00000002),
                        (equipFlags and 0x00000004 == 0x00000004),
                        (equipFlags and 0x00000008 == 0x00000008),
                        (equipFlags and 0x00000010 == 0x00000010),
                        (equipFlags and 0x00000020 == 0x00000020),
                        (equipFlags and 0x00000040 == 0x00000040),
                        (equipFlags and 0x00000080 == 0x00000080),
                        (equipFlags and 0x00000100 == 0x00000100),
                        (equipFlags and 0x00000200 == 0x00000200),
                        (equipFlags and 0x00000400 == 0x00000400),
                        (equipFlags and 0x00000800 == 0x00000800),
                        (equipFlags and 0x00001000 == 0x00001000),
                        (equipFlags and 0x00002000 == 0x00002000),
                        (equipFlags and 0x00004000 == 0x00004000),
                        (equipFlags and 0x00008000 == 0x00008000)
                        )

            // circuitCount and colorCount are passed as read, and they match the list sizes
            // because each loop ran exactly that many times.
            return SLControllerConfigData(
                senderId = msg.senderId,
                controllerId = controllerId,
                minSetPoint = minSetPoint.toList(),
                maxSetPoint = maxSetPoint.toList(),
                degC = degC,
                controllerType = controllerType,
                circuitCount = circuitCount,
                hwType = hwType,
                controllerData = controllerData,
                equipment = equipment,
                genCircuitName = genCircuitName,
                interfaceTabFlags = interfaceTabFlags,
                circuitArray = circuitArray,
                colorCount = colorCount,
                colorArray = colorArray,
                pumpCircuitCount = pumpCircuitCount,
                pumpCircuitArray = pumpCircuitArray.toList(),
                showAlarms = showAlarms)
        }

        /**
         * Only two raw type values belong to this family; isEasyTouchLite narrows one of them
         * further with a hardware bit.
         */
        fun isEasyTouch(controllerType: Int): Boolean {
            return (controllerType == 0x0e || controllerType == 0x0d)
        }

        /**
         * Defined by exclusion: any type other than the two isEasyTouch values and 0x0a is true,
         * so a type accepted by isDualBody also passes here.
         */
        fun isIntelliTouch(controllerType: Int): Boolean {
            return (controllerType != 0x0e && controllerType != 0x0d && controllerType != 0x0a)
        }

        /**
         * True only when the type is 0x0d and bit 0x04 of hwType is set; hwType 0x05 qualifies,
         * while 0x03 does not.
         */
        fun isEasyTouchLite(controllerType: Int, hwType: Int): Boolean {
            return (controllerType == 0x0d && (hwType and 0x04) != 0x00)
        }

        fun isDualBody(controllerType: Int): Boolean {
            return (controllerType == 0x05)
        }

        /**
         * Both values must match exactly, so any extra bit set in hwType makes this false.
         */
        fun isChem2(controllerType: Int, hwType: Int): Boolean {
            return (controllerType == 0xfc && hwType == 0x02)
        }

        /**
         * Builds a true result from the sender id alone; no payload bytes are read.
         */
        fun decodeSetEquipmentConfigurationAck(msg: Inbound)  = SLSimpleBoolData(msg.senderId, true)

        /**
         * Reads the same array sequence as decodeGetEquipmentConfiguration without its header
         * fields: the discarded first, seventh and eleventh arrays sit where that method reads
         * version, macro and sg data, and a final byte stands in the spa flow array's place.
         * Controller type and expansion count are not read from this message, so the valve, speed
         * and remote helpers use the values last stored in UnitConnection;
         * decodeGetEquipmentConfiguration must have run first for those values to match this
         * controller.
         */
        fun decodeSetEquipmentConfiguration(msg: Inbound): SLSetEquipmentConfigurationData {
            // discard junk values
            msg.readSLArray()
            val speedDataArray = msg.readSLArray()
            val valveDataArray = msg.readSLArray()
            val remoteDataArray = msg.readSLArray()
            val heaterConfigDataArray = msg.readSLArray()
            val delayDataArray = msg.readSLArray()
            msg.readSLArray()
            val miscDataArray = msg.readSLArray()
            val lightDataArray = msg.readSLArray()
            val pumpDataArray = msg.readSLArray()
            msg.readSLArray()
            msg.readUInt8()

            // Pump Data
            val numPumps = getNumPumps(pumpDataArray.toList())
            // Takes the first numPumps 45-entry blocks in order; a block that runs past the end of
            // the array yields null and is left out.
            val pumps = ArrayList<Pump>()
            for(i in 0..< numPumps) {
                val pump = getPumpData(i, pumpDataArray.toList())
                if( pump != null)
                    pumps.add(pump)
            }

            val heaterConfig = loadHeaterData(heaterConfigDataArray.toList(), msg)

            // expansionsCount and controllerType come from UnitConnection here, not from this
            // message.
            val valves = loadValveData(valveDataArray.toList(), UnitConnection.expansionsCount, msg)

            val highSpeedCircuits = loadSpeedData(speedDataArray.toList(), UnitConnection.controllerType)

            val delays = loadDelayData(delayDataArray.toList(), msg)

            val lights = loadLightData(lightDataArray.toList())

            val misc = loadMiscData(miscDataArray.toList(), msg)

            val remotes = loadRemoteData(remoteDataArray.toList(), UnitConnection.controllerType)

            val setEquipmentData = SLSetEquipmentConfigurationData(
                msg.senderId,
                pumps,
                heaterConfig,
                valves,
                delays,
                misc,
                lights,
                highSpeedCircuits,
                remotes,
                numPumps)

            return setEquipmentData
        }

        /**
         * Each pump occupies a 45-entry block, and a block counts when its first entry, the type
         * byte, is nonzero; an array of 90 entries with 0x80 at index 0 and 0 at index 45 gives 1.
         * The reversed order does not change the count. A null list gives 0, and an empty list
         * gives the empty range 0..-1.
         */
        private fun getNumPumps(pumpDataArray: List<Int>?) : Int {
            if(pumpDataArray == null) return 0

            var numPumps = 0

            for(ii in (0..pumpDataArray.size-1 step 45).reversed()) {
                if( pumpDataArray[ii] != 0 ) numPumps += 1
            }

            return numPumps
        }

        /**
         * Decodes the 45-entry block that starts at 45 * pumpIndex, so pump 2 starts at 90. Entry
         * 0 of the block is the type byte; its bits select the PumpTypes value and display name,
         * and that type then decides which offsets hold circuits and settings. Any field a type
         * does not set stays null and becomes 0 in the returned Pump.
         */
        private fun getPumpData(pumpIndex: Int, pumpDataArray: List<Int>?) : Pump? {

            val pumpIndexByte = 45 * pumpIndex

            // handle empty pump list for compounding errors
            if(pumpDataArray == null || (pumpDataArray.size < (pumpIndex + 1) * 45)) return null

            val id = pumpIndex + 1
            val type = pumpDataArray[pumpIndexByte]
            val pentairType: PumpTypes
            val name: String

            // The checks run from most bits to fewest, and the first match wins: type 0xC0 fails
            // the 0xa9 and 0x86 masks (both give 0x80) but passes 0x80, so it becomes the VS type
            // rather than VSF. Any type with both 0x80 and 0x40 clear falls through to VF.
            if( (type and 0xa9) == 0xa9 ) {
                pentairType = PumpTypes.PUMP_TYPE_INTELLIFLOVS
                name = "Intelliflo VS+SVRS"
            } else if( (type and 0x86) == 0x86 ) {
                pentairType = PumpTypes.PUMP_TYPE_INTELLIFLOVS
                name = "Intelliflo VS Ultra Efficiency"
            } else if( (type and 0x80) == 0x80) {
                pentairType = PumpTypes.PUMP_TYPE_INTELLIFLOVS
                name = "Intelliflo VS"
            } else if( (type and 0x40) == 0x40 ) {
                pentairType = PumpTypes.PUMP_TYPE_INTELLIFLOVSF
                name = "Intelliflo VSF"
            } else {
                pentairType = PumpTypes.PUMP_TYPE_INTELLIFLOVF
                name = "Intelliflo VF"
            }

            // The address is the index offset by 95: pump 0 gets 95 and pump 2 gets 97.
            val address = pumpIndex + 95
            val circuits = ArrayList<PumpCircuit>()

            var primingSpeed: Int? = null
            var primingTime: Int? = null
            var minSpeed: Int? = null
            var maxSpeed: Int? = null
            var speedStepSize: Int? = null

            var backgroundCircuit: Int? = null
            var filterSize: Int? = null
            var turnovers: Int? = null
            var manualFilterGPM: Int? = null
            var minFlow: Int? = null
            var maxFlow: Int? = null
            var flowStepSize: Int? = null
            var maxSystemTime: Int? = null
            var maxPressureIncrease: Int? = null
            var backwashFlow: Int? = null
            var backwashTime: Int? = null
            var rinseTime: Int? = null
            var vacuumFlow: Int? = null
            var vacuumTime: Int? = null

            // pentairType is assigned only the three values above, so the else branch is never
            // taken.
            when (pentairType) {

                PumpTypes.PUMP_TYPE_INTELLIFLOVS -> {
                    // Circuits 1 to 8 sit in byte pairs at offsets 4 through 19, with the circuit
                    // number at circuitId*2+2 and the high speed byte right after it; the low
                    // speed byte is at circuitId+20. A zero circuit number marks an empty slot,
                    // which is skipped.
                    for(circuitId in 1 until 9) {
                        val circuitInternal = pumpDataArray[pumpIndexByte + (circuitId * 2 + 2)]

                        if(circuitInternal != 0) {
                            // For circuit 1, a high byte of 11 at offset 5 and a low byte of 184
                            // at offset 21 give 11*256+184 = 3000.
                            val speed = (pumpDataArray[pumpIndexByte + (circuitId * 2 + 3)] * 256) + pumpDataArray[pumpIndexByte + circuitId + 20]

                            val circuit = PumpCircuit(circuitId, circuitInternal, speed, null, 0)
                            circuits.add(circuit)
                        }
                    }

                    // Priming speed uses the same split, with the high byte at offset 20 and the
                    // low byte at 29, just past the eight circuit low bytes at 21 to 28.
                    primingSpeed = (pumpDataArray[pumpIndexByte + 20] * 256) + pumpDataArray[pumpIndexByte + 29]
                    primingTime = pumpDataArray[pumpIndexByte + 1]
                    minSpeed = 450
                    maxSpeed = 3450
                    speedStepSize = 10
                }

                PumpTypes.PUMP_TYPE_INTELLIFLOVF -> {
                    // Uses the same circuit slots as the VS branch, but the second byte is a flow
                    // value used as is, and the unit argument is 1 instead of 0.
                    for(circuitId in 1 until 9) {
                        val circuitInternal = pumpDataArray[pumpIndexByte + (circuitId * 2 + 2)]

                        if(circuitInternal != 0) {
                            val flow = pumpDataArray[pumpIndexByte + (circuitId * 2 + 3)]

                            val circuit = PumpCircuit(circuitId, circuitInternal, null, flow, 1)
                            circuits.add(circuit)
                        }
                    }

                    // Offset 0 is also the type byte that selected this branch, so
                    // backgroundCircuit holds that same value.
                    backgroundCircuit = pumpDataArray[pumpIndexByte]
                    // Stored in thousands: a byte of 15 gives 15000.
                    filterSize = pumpDataArray[pumpIndexByte+1] * 1000
                    turnovers = pumpDataArray[pumpIndexByte+2]
                    manualFilterGPM = pumpDataArray[pumpIndexByte+20]
                    primingSpeed = pumpDataArray[pumpIndexByte+21]
                    // Offset 22 packs two values: the low nibble is primingTime and the high
                    // nibble is maxSystemTime, so 0x35 gives 5 and 3.
                    primingTime = pumpDataArray[pumpIndexByte+22] and 0x0F
                    minFlow = 15
                    maxFlow = 130
                    flowStepSize = 1
                    maxSystemTime = pumpDataArray[pumpIndexByte+22] shr 4
                    maxPressureIncrease = pumpDataArray[pumpIndexByte+23]
                    backwashFlow = pumpDataArray[pumpIndexByte+24]
                    backwashTime = pumpDataArray[pumpIndexByte+25]
                    rinseTime = pumpDataArray[pumpIndexByte+26]
                    vacuumFlow = pumpDataArray[pumpIndexByte+27]
                    vacuumTime = pumpDataArray[pumpIndexByte+29]
                }

                PumpTypes.PUMP_TYPE_INTELLIFLOVSF -> {
                    for(circuitId in 1 until 9) {
                        val circuitInternal = pumpDataArray[pumpIndexByte + (circuitId * 2 + 2)]
                        if (circuitInternal != 0) {
                            // Offset 3 is a per-circuit bitmask: a clear bit circuitId-1 means
                            // flow (units 1), and a set bit means speed (units 0). With 0x01
                            // there, circuit 1 is read as a speed from the split bytes and
                            // circuits 2 to 8 as single-byte flows.
                            val units = if (((pumpDataArray[pumpIndexByte + 3] shr (circuitId - 1)) and 1) == 0) 1 else 0
                            val circuit = PumpCircuit(circuitId, circuitInternal, null,null, units)

                            if (units == 1) {
                                circuit.flow = pumpDataArray[pumpIndexByte + (circuitId * 2 + 3)]
                            }
                            else {
                                circuit.speed = pumpDataArray[pumpIndexByte + (circuitId * 2 + 3)] * 256 + pumpDataArray[pumpIndexByte + circuitId + 20]
                            }
                            circuits.add(circuit)
                        }
                    }
                    // This type sets both speed and flow limits because each circuit may use
                    // either unit; the priming and filter settings stay at 0.
                    speedStepSize = 10
                    flowStepSize = 1
                    minFlow = 15
                    maxFlow = 130
                    minSpeed = 450
                    maxSpeed = 3450
                }

                else -> {

                }
            }


            // Every null setting is replaced with 0, so an unset field looks the same as a zero
            // that was read.
            return Pump(id,
                type,
                pentairType,
                name,
                address,
                circuits,
                primingSpeed ?: 0,
                primingTime ?: 0,
                minSpeed ?: 0,
                maxSpeed ?: 0,
                speedStepSize ?: 0,
                backgroundCircuit ?: 0,
                filterSize ?: 0,
                turnovers ?: 0,
                manualFilterGPM ?: 0,
                minFlow ?: 0,
                maxFlow ?: 0,
                flowStepSize ?: 0,
                maxSystemTime ?: 0,
                maxPressureIncrease ?: 0,
                backwashFlow ?: 0,
                backwashTime ?: 0,
                rinseTime ?: 0,
                vacuumFlow ?: 0,
                vacuumTime ?: 0)
        }


        // Valves A and B are always present; the others are flagged by bit in the load center data.
        private fun isValvePresent(valveIndex: Int, loadCenterValveData: Int, msg: Inbound): Boolean {
            // Indexes 2 to 4 are tested at bit valveIndex of the load center byte through
            // msg.isBitSet.
            return if (valveIndex < 2)
                true
            else
                msg.isBitSet(loadCenterValveData, valveIndex)
        }

        /**
         * Reads presence flags from the first three entries, so the array must hold at least
         * three. Pool and spa heaters share entry 0, solar is in entry 1, and entry 2 holds the
         * heat pump flag and the two solar-heater flags. heatPumpPresent is passed on as 1 or 0
         * rather than as a Boolean.
         */
        private fun loadHeaterData(heaterConfigDataArray: List<Int>, msg: Inbound): HeaterConfig{

            val poolHeaterPresent = msg.isBitSet(heaterConfigDataArray[0], 1)
            val poolSolarHeaterPresent = msg.isBitSet(heaterConfigDataArray[2], 4)
            val spaHeaterPresent = msg.isBitSet(heaterConfigDataArray[0], 4)
            val spaSolarHeaterPresent = msg.isBitSet(heaterConfigDataArray[2], 5)
            val solarPresent = msg.isBitSet(heaterConfigDataArray[1], 1)
            val heatPumpPresent = msg.isBitSet(heaterConfigDataArray[2], 0)

            return HeaterConfig(poolHeaterPresent, spaHeaterPresent, solarPresent, poolSolarHeaterPresent, spaSolarHeaterPresent, if(heatPumpPresent) 1 else 0)
        }

        /**
         * Walks expansionsCount + 1 load centers with five valves each, so an expansionsCount of 2
         * checks 15 slots. Each center's presence byte is at index loadCenterIndex, while function
         * ids start at index 4 in rows of five.
         */
        private fun loadValveData(valveDataArray: List<Int>,
                                  expansionsCount : Int,
                                  msg: Inbound): List<Valves> {
            val valveList = mutableListOf<Valves>()

        // load center
            for(loadCenterIndex in 0..expansionsCount)
            {
                val loadCenterValveData = valveDataArray[loadCenterIndex]
                for(valveIndex in 0..4)
                {
                    var functionId : Int
                    var valveName : String? = null
                    var loadCenterName : String? = null

                    val isPresent = isValvePresent(valveIndex, loadCenterValveData, msg)
                    if(!isPresent)
                    {
                        continue
                    }

                    // Center 1, valve 2 reads index 1*5+4+2 = 11; with three load centers the
                    // array needs at least 19 entries.
                    functionId = valveDataArray[(loadCenterIndex * 5) + 4 + valveIndex]
                    // The letter follows the valve index: 0 gives A and 4 gives E.
                    valveName = valveIndex.plus('A'.code).toChar().toString()

                    // A present valve with function id 0 is still added, but with an empty load
                    // center name; otherwise the name is the 1-based center number.
                    if(functionId == 0)
                    {
                        println("unused valve, loadCenterIndex = $loadCenterIndex valveIndex = $valveIndex")
                    }
                    else
                    {
                        loadCenterName = (loadCenterIndex + 1).toString()
                    }

                    // The valve number passed here is 1-based, while the load center index stays
                    // 0-based.
                    val item = Valves(loadCenterIndex, valveIndex + 1, valveName, loadCenterName ?: "", functionId, null)
                    valveList.add(item)
                }
            }
            return valveList
        }

        /**
         * Only entry 0 is read, testing bits 0, 1 and 7.
         */
        private fun loadDelayData(delayDataArray: List<Int>, msg: Inbound): Delays {

            return Delays(
                poolPumpOnDuringHeaterCooldown = msg.isBitSet(delayDataArray[0], 0),
                spaPumpOnDuringHeaterCooldown = msg.isBitSet(delayDataArray[0], 1),
                pumpOffDuringValveAction = msg.isBitSet(delayDataArray[0], 7)
                )
        }

        /**
         * Reads bit 0 of entries 3 and 4, so the array needs at least five entries; all other
         * entries are ignored.
         */
        private fun loadMiscData(miscDataArray: List<Int>, msg: Inbound): Misc {

            return Misc(
                intelliChem = msg.isBitSet(miscDataArray[3], 0),
                manualHeat = msg.isBitSet(miscDataArray[4], 0)
            )
        }

        /**
         * Returns the nonzero entries of a prefix of the array. By default that is the whole
         * array; an isEasyTouch type takes the first 4 and a dual body type the first 8, and in
         * those cases the array must hold at least that many. For example, [3,0,7,9,12] with an
         * isEasyTouch type yields [3,7,9].
         */
        private fun loadSpeedData(speedDataArray: List<Int>, controllerType: Int) : List<Int> {

            fun getRange() : MutableMap<String, Int> {
                val ret = mutableMapOf<String, Int>(
                    "min" to 0,
                    "max" to speedDataArray.size
                )
                if(isEasyTouch(controllerType))
                    ret["max"] = 4

                if(isDualBody(controllerType))
                    ret["max"] = 8

                return ret
            }

            val speed = mutableListOf<Int>()
            val range = getRange()

            for(index in range["min"]!!..< range["max"]!!)
            {
                if(speedDataArray[index] != 0)
                    speed.add(speedDataArray[index])
            }

            return speed;
        }

        /**
         * Copies entries 0 to 7 as they are, zeros included, so the array needs at least eight
         * entries.
         */
        private fun loadLightData(lightDataArray: List<Int>) : Lights {
            val lights = Lights(mutableListOf())
            for(index in 0..7) {
                lights.allOnAllOff.add(lightDataArray[index])
            }
            return lights
        }

        /**
         * isEasyTouch types get a four-button list from entries 0 to 3 and a single ten-button
         * group from 10 to 19, leaving entries 4 to 9 and 20 to 39 unread. Other types get four
         * ten-button groups from entries 0 to 39: the initial empty group plus the three added
         * below. Both paths read quickTouch from entries 40 to 43, so the array needs at least 44
         * entries.
         */
        private fun loadRemoteData(remoteDataArray: List<Int>, controllerType: Int): SLRemoteData
        {
            val data = SLRemoteData(mutableListOf(), mutableListOf(mutableListOf()), mutableListOf())

            if(isEasyTouch(controllerType))
            {
                for(index in 0..3)
                {
                    data.fourButton.add(remoteDataArray[index])
                }

                for(index in 10..19) {
                    data.tenButton[0].add(remoteDataArray[index])
                }
            }
            else
            {
                for(item in 0..2) {
                    data.tenButton.add(mutableListOf())
                }

                for(index in 0..9)
                {
                    data.tenButton[0].add(remoteDataArray[index])
                }

                for(index in 10..19)
                {
                    data.tenButton[1].add(remoteDataArray[index])
                }

                for(index in 20..29)
                {
                    data.tenButton[2].add(remoteDataArray[index])
                }

                for(index in 30..39)
                {
                    data.tenButton[3].add(remoteDataArray[index])
                }
            }

            for(index in 40..43)
            {
                data.quickTouch.add(remoteDataArray[index])
            }

            return data
        }

        /**
         * The flag is true only when entry 1 equals exactly 1; any other value, including 2, gives
         * false. Entries 5 and 6 are passed on as they are.
         */
        private fun loadSpaFlowData(spaFlowDataArray: List<Int>) : SpaFlow {
            return SpaFlow(spaFlowDataArray[1] == 1, spaFlowDataArray[5], spaFlowDataArray[6]);
        }

        /**
         * Reads a header of controller type, hardware type, two skipped bytes and a 32-bit
         * controllerData, then twelve arrays in fixed order, and decodes them with the same
         * helpers that decodeSetEquipmentConfiguration uses. It also stores controllerType and
         * expansionsCount in UnitConnection, and later set-configuration decodes depend on that
         * side effect. All twelve raw arrays are kept in RawData, including the macro and sg
         * arrays, which are not otherwise decoded here.
         */
        fun decodeGetEquipmentConfiguration(msg: Inbound): SLEquipmentConfigurationData {

            val controllerType = msg.readUInt8()
            val hardwareType = msg.readUInt8()
            msg.readUInt8()
            msg.readUInt8()
            val controllerData = msg.readInt32LE()
            val versionDataArray = msg.readSLArray()

            var version = 0
            // Needs at least two entries: [5, 2] gives 5*1000+2 = 5002, and a shorter array leaves
            // the version at 0.
            if (versionDataArray.size >= 2)
            {
                version = versionDataArray[0] * 1000 + versionDataArray[1]
            }

            val speedDataArray = msg.readSLArray()
            val valveDataArray = msg.readSLArray()
            val remoteDataArray = msg.readSLArray()
            val heaterConfigDataArray = msg.readSLArray()
            val delayDataArray = msg.readSLArray()
            val macroDataArray = msg.readSLArray()
            val miscDataArray = msg.readSLArray()
            val lightDataArray = msg.readSLArray()
            val pumpDataArray = msg.readSLArray()
            val sgDataArray = msg.readSLArray()
            val spaFlowDataArray = msg.readSLArray()

            var expansionsCount = 0
            // Bits 6 and 7 of controllerData give 0 to 3 expansions: 0x80 gives 2 and 0xC0 gives
            // 3.
            expansionsCount += (controllerData and 0xc0) shr 6

            // Written before the helpers run; the helpers below get the local values directly, but
            // decodeSetEquipmentConfiguration reads these stored ones.
            UnitConnection.controllerType = controllerType
            UnitConnection.expansionsCount = expansionsCount

            // Pump Data
            val numPumps = getNumPumps(pumpDataArray.toList())
            val pumps = mutableListOf<Pump>()
            for (i in 0..< numPumps)
            {
                val pump = getPumpData(i, pumpDataArray.toList())
                if(pump != null)
                    pumps.add(pump)
            }

            val heaterConfig = loadHeaterData(heaterConfigDataArray.toList(), msg)

            val valves = loadValveData(valveDataArray.toList(), expansionsCount, msg)

            val highSpeedCircuits = loadSpeedData(speedDataArray.toList(), controllerType)

            val delays = loadDelayData(delayDataArray.toList(), msg)

            val lights = loadLightData(lightDataArray.toList())

            val misc = loadMiscData(miscDataArray.toList(), msg)

            val remotes = loadRemoteData(remoteDataArray.toList(), controllerType)

            val spaFlow = loadSpaFlowData(spaFlowDataArray.toList())

            val data = RawData(
                versionDataArray.toList(),
                speedDataArray.toList(),
                valveDataArray.toList(),
                remoteDataArray.toList(),
                heaterConfigDataArray.toList(),
                delayDataArray.toList(),
                macroDataArray.toList(),
                miscDataArray.toList(),
                lightDataArray.toList(),
                pumpDataArray.toList(),
                sgDataArray.toList(),
                spaFlowDataArray.toList(),
            )

            val slEquipmentData = SLEquipmentConfigurationData(
                msg.senderId,
                controllerType,
                hardwareType,
                expansionsCount,
                version,
                pumps,
                heaterConfig,
                valves,
                delays,
                misc,
                remotes,
                highSpeedCircuits,
                lights,
                spaFlow,
                numPumps,
                data)

            return slEquipmentData
        }

        /**
         * Reads the forecast strictly in wire order. The day count drives a loop of per-day
         * records, each a date-time, two 32-bit values and a string, read left to right as
         * arguments. Sunrise and sunset are read only after every day record.
         */
        fun decodeWeatherMessage(msg: Inbound): SLWeatherForecastData {
            val version = msg.readInt32LE()
            val zip = msg.readSLString()


            val lastUpdate = msg.readSLDateTime()
            val lastRequest = msg.readSLDateTime()

            val dateText = msg.readSLString()
            val text = msg.readSLString()

            val currentTemperature = msg.readInt32LE()

            val humidity = msg.readInt32LE()
            val wind = msg.readSLString()
            val pressure = msg.readInt32LE()
            val dewPoint = msg.readInt32LE()
            val windChill = msg.readInt32LE()
            val visibility = msg.readInt32LE()
            val numDays = msg.readInt32LE()


            val dayData = mutableListOf<SLWeatherForecastDayData>()
            for (ii in 0..<numDays) {
                dayData.add(SLWeatherForecastDayData(
                    msg.readSLDateTime(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readSLString() ))
            }

            val sunrise = msg.readInt32LE()
            val sunset = msg.readInt32LE()

            return SLWeatherForecastData(
                msg.senderId,
                version,
                zip,
                lastUpdate,
                lastRequest,
                dateText,
                text,
                currentTemperature,
                humidity,
                wind,
                pressure,
                dewPoint,
                windChill,
                visibility,
                dayData.toList(),
                sunrise,
                sunset)
        }

        /**
         * Reads five time-and-temperature series followed by five on/off time series, each
         * prefixed by a 32-bit count; the order of the ten calls below is the wire order.
         */
        fun decodeGetHistory(msg: Inbound): SLHistoryData {
            fun readTimeTempPointsPairs(): MutableList<TimeTempPointPairs> {
                val retVal = mutableListOf<TimeTempPointPairs>()
                // The count is read only if four bytes remain, and the points are read only if
                // points*20 bytes remain after it. If the count is read but the data is too short,
                // the list comes back empty while the count bytes stay consumed, so the next
                // series starts right after them.
                if (msg.length >= msg.readOffset + 4) {
                    val points = msg.readInt32LE()
                    if (msg.length >= msg.readOffset + points * 20) {
                        for (index in 0..<points) {
                            val time = msg.readSLDateTime()
                            val temp = msg.readInt32LE()
                            retVal.add(TimeTempPointPairs(time, temp))
                        }
                    }
                }
                return retVal
            }

            fun readTimeTimePointsPairs(): MutableList<TimeTimePointPairs> {
                val retVal = mutableListOf<TimeTimePointPairs>()
                if (msg.length >= msg.readOffset + 4) {
                    val points = msg.readInt32LE()
                    // Each pair is two date-times, checked at 32 bytes per pair, so three pairs
                    // need 96 bytes after the count.
                    if (msg.length >= msg.readOffset + points * 32) {
                        for (index in 0..<points) {
                            val onTime = msg.readSLDateTime()
                            val offTime = msg.readSLDateTime()
                            retVal.add(TimeTimePointPairs(onTime, offTime))
                        }
                    }
                }
                return retVal
            }

            val airTemps = readTimeTempPointsPairs()
            val poolTemps = readTimeTempPointsPairs()
            val poolSetPointTemps = readTimeTempPointsPairs()
            val spaTemps = readTimeTempPointsPairs()
            val spaSetPointTemps = readTimeTempPointsPairs()
            val poolRuns = readTimeTimePointsPairs()
            val spaRuns = readTimeTimePointsPairs()
            val solarRuns = readTimeTimePointsPairs()
            val heaterRuns = readTimeTimePointsPairs()
            val lightRuns = readTimeTimePointsPairs()

            return SLHistoryData(
                msg.senderId,
                airTemps,
                poolTemps,
                poolSetPointTemps,
                spaTemps,
                spaSetPointTemps,
                poolRuns,
                spaRuns,
                solarRuns,
                heaterRuns,
                lightRuns
            )
        }

        /**
         * bodiesCount is read and returned but does not drive the loop; the separate count read
         * next does. Each body entry and each circuit entry is six 32-bit values taken in argument
         * order.
         */
        fun decodeEquipmentStateResponse(msg: Inbound): SLEquipmentStateData {
            val panelMode = msg.readInt32LE()
            val freezeMode = msg.readInt32LE()
            val remotes = msg.readInt32LE()
            val poolDelay = msg.readInt32LE()
            val spaDelay = msg.readInt32LE()
            val cleanerDelay = msg.readInt32LE()
            val airTemp = msg.readInt32LE()
            val bodiesCount = msg.readInt32LE()

            val bodies = mutableListOf<SLEquipmentBodyState>()
            val bodyCount = msg.readInt32LE()
            for (ii in 0..<bodyCount) {
                bodies.add(SLEquipmentBodyState(
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE() ))
            }

            val circuitArray = mutableListOf<SLEquipmentCircuitArrayState>()
            val circuitCount = msg.readInt32LE()
            for (ii in 0..<circuitCount) {
                circuitArray.add(SLEquipmentCircuitArrayState(
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE(),
                    msg.readInt32LE() ))
            }

            // The last seven constructor arguments are read here, after the circuit loop and in
            // left-to-right order, so they are the final seven 32-bit values of the message.
            return SLEquipmentStateData(
                panelMode,
                freezeMode,
                remotes,
                poolDelay,
                spaDelay,
                cleanerDelay,
                airTemp,
                bodiesCount,
                bodies,
                circuitArray,
                msg.readInt32LE(),
                msg.readInt32LE(),
                msg.readInt32LE(),
                msg.readInt32LE(),
                msg.readInt32LE(),
                msg.readInt32LE(),
                msg.readInt32LE())
        }

        /**
         * isoDayNumber runs from Monday 1 to Sunday 7; %7+1 turns this into Sunday 1 through
         * Saturday 7, so Monday becomes 2. Milliseconds come from nanoseconds, so 250_000_000
         * gives 250.
         */
        fun decodeSystemTime(msg: Inbound): SLSystemTimeData {
            val date = msg.readSLDateTime()
            val adjustForDST = msg.readInt32LE() != 0

            return SLSystemTimeData(
                date,
                date.year,
                date.monthNumber,
                date.dayOfWeek.isoDayNumber % 7 + 1,
                date.dayOfMonth,
                date.hour,
                date.minute,
                date.second,
                date.nanosecond / 1_000_000,
                adjustForDST)
        }

        /**
         * Controller types 3 and 4 name indexes 0 and 5 differently from all other types.
         */
        fun getCircuitName(poolConfig: SLEquipmentConfigurationData, circuitIndex: Int): String {
            if (poolConfig.controllerType != 3 && poolConfig.controllerType != 4) {
                when (circuitIndex) {
                    0 -> return "Spa"
                    5 -> return "Pool"
                }
            } else {
                when (circuitIndex) {
                    0 -> return "Hight"
                    5 -> return "Low"
                }
            }

            // Indexes 1 to 4 are Aux 1 to Aux 4 for every type. For types that are not
            // isEasyTouch, 6 to 39 map to Aux 5 to Aux 38, and 40 onward maps to Feature 1 onward.
            return if (circuitIndex > 0 && circuitIndex < 5) {
                "Aux $circuitIndex"
            } else if (isEasyTouch(poolConfig.controllerType)) {
                // For isEasyTouch types, 6 to 9 give Aux 5 to Aux 8, 10 to 17 give Feature 1 to
                // Feature 8, and 19 gives Aux Extra; 18 or anything above 19 gives the error
                // string.
                when {
                    circuitIndex <= 9 -> "Aux ${circuitIndex-1}"
                    circuitIndex <= 17 -> "Feature ${circuitIndex-9}"
                    circuitIndex == 19 -> "Aux Extra"
                    else -> "error $circuitIndex"
                }
            } else if (circuitIndex < 40) {
                "Aux ${circuitIndex-1}"
            } else {
                "Feature ${circuitIndex - 39}"
            }
        }

        // Get Custom Names
        fun decodeCustomNames(msg: Inbound): SLGetCustomNamesData {
            // A 32-bit count is followed by that many strings, kept in stream order; the names
            // carry no ids, so position in the list is their only link to an index.
            val nameCount = msg.readInt32LE()
            val customNames = mutableListOf<String>()
            for(ii in 0..<nameCount) {
                val name = msg.readSLString()
                customNames.add(name)
            }

            val msgData = SLGetCustomNamesData(msg.senderId, customNames)
            return msgData
        }

        /**
         * Like the other acks, this reads no payload and always reports true.
         */
        fun decodeSetCustomNameAck(msg: Inbound): SLSimpleBoolData
        {
            return SLSimpleBoolData(msg.senderId, true)
        }
        fun decodeSetTemperatureCalibrationAck(msg: Inbound): SLSimpleBoolData {
            return SLSimpleBoolData(msg.senderId, true)
        }


    }
}
