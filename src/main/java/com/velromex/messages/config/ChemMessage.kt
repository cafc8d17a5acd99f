/*
 * Decodes chemistry status and history payloads from an inbound message by reading fields in fixed
 * order from the current read offset. The status decoder returns null when the leading marker does
 * not match. The history decoder reads four counted lists back to back, so each list starts where
 * the previous one ended.
 */
package com.velromex.messages.config

import com.velromex.messages.Inbound

class ChemMessage {
  companion object {
    fun decodeChemDataMessage(msg: Inbound): SLChemData? {
      var chemData: SLChemData? = null

      // Only a leading value of 0x2a produces data; any other value returns null.
      if (msg.readInt32LE() == 0x2a) {
        msg.incrementReadOffset(1)
        // pH is a big-endian value in hundredths, so 740 becomes 7.40.
        val pH = msg.readUInt16BE() / 100.0
        val orp = msg.readUInt16BE()
        val pHSetPoint = msg.readUInt16BE() / 100.0
        val orpSetPoint = msg.readUInt16BE()

        msg.incrementReadOffset(12)

        val pHTankLevel = msg.readUInt8()
        val orpTankLevel = msg.readUInt8()

        // The saturation byte is two's complement: 0xF6 (246) becomes -10, then -0.10.
        var saturation = msg.readUInt8().toDouble()
        if (saturation.toInt() and 0x80 != 0) {
          saturation -= 256.0
        }
        saturation /= 100.0

        val calcium = msg.readUInt16BE()
        val cyanuricAcid = msg.readUInt16BE()
        val alkalinity = msg.readUInt16BE()
        val salt = msg.readUInt16LE()
        // The salt reading counts units of 50 ppm, so 64 gives 3200 ppm.
        val saltPPM = salt * 50
        val temperature = msg.readUInt8()

        msg.incrementReadOffset(2)
        val balance = msg.readUInt8()

        // Bit 0 of the balance byte flags corrosive water and bit 1 flags scaling.
        val corrosive = (balance and 1) != 0
        val scaling = (balance and 2) != 0
        val error = (salt and 0x80) != 0

        chemData = SLChemData(
          msg.senderId,
          true,
          pH = pH,
          orp = orp,
          pHSetPoint = pHSetPoint,
          orpSetPoint = orpSetPoint,
          pHTankLevel = pHTankLevel,
          orpTankLevel = orpTankLevel,
          saturation = saturation,
          calcium = calcium,
          cyanuricAcid = cyanuricAcid,
          alkalinity = alkalinity,
          saltPPM = saltPPM,
          temperature = temperature,
          balance = balance,
          corrosive = corrosive,
          scaling = scaling,
          error = error
        )
      }

      return chemData
    }

    fun decodeChemHistoryMessage(msg: Inbound): SLChemHistory {
      // The named arguments are evaluated in the order written, which is also the order of the
      // lists in the payload.
      val chemHist: SLChemHistory = SLChemHistory(
        phPoints = this.readTimePHPointsPairs(msg),
        orpPoints = this.readTimeORPPointsPairs(msg),
        phRuns = this.readTimeTimePointsPairs(msg),
        orpRuns = this.readTimeTimePointsPairs(msg)
      )

      return chemHist
    }

    private fun readTimePHPointsPairs(msg: Inbound): List<TimePHPointsPairs> {
      val retVal: MutableList<TimePHPointsPairs> = mutableListOf()
      // A count is read only if four bytes remain; otherwise the list is empty.
      if (msg.length >= msg.readOffset + 4) {
        val points = msg.readInt32LE()
        // Each point is taken to use 20 bytes, so a count of 3 needs at least 60 bytes left; if
        // fewer remain, no points are read.
        if (msg.length >= msg.readOffset + (points * 5 * 4)) {
          for (i in 0 until points) {
            val time = msg.readSLDateTime()
            val pH = msg.readInt32LE() / 100.0

            retVal.add(TimePHPointsPairs(time, pH))
          }
        }
      }

      return retVal
    }

    private fun readTimeORPPointsPairs(msg: Inbound): List<TimeORPPointsPairs> {
      val retVal: MutableList<TimeORPPointsPairs> = mutableListOf()
      if (msg.length >= msg.readOffset + 4) {
        val points = msg.readInt32LE()
        if (msg.length >= msg.readOffset + (points * 5 * 4)) {
          for (i in 0 until points) {
            val time = msg.readSLDateTime()
            val orp = msg.readInt32LE()

            retVal.add(TimeORPPointsPairs(time, orp))
          }
        }
      }

      return retVal
    }

    private fun readTimeTimePointsPairs(msg: Inbound): List<TimeTimePointsPairs> {
      val retVal: MutableList<TimeTimePointsPairs> = mutableListOf()
      if (msg.length >= msg.readOffset + 4) {
        val points = msg.readInt32LE()
        // Each on/off pair is taken to use 32 bytes, so a count of 2 needs 64 bytes left.
        if (msg.length >= msg.readOffset + (points * 8 * 4)) {
          for (i in 0 until points) {
            val onTime = msg.readSLDateTime()
            val offTime = msg.readSLDateTime()

            retVal.add(TimeTimePointsPairs(onTime, offTime))
          }
        }
      }

      return retVal
    }
  }
}
