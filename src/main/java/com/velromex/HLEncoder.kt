/*
 * Turns a password into round keys and uses them to encrypt a challenge string, returning the
 * ciphertext in a platform buffer. The constructor pads the password's character codes into a
 * block, and makeKeyFromBlock expands that block into encryptionKeys and decryptionKeys, then sets
 * keyInitialized. getEncryptedPassword maps the challenge to codes, and encrypt zero-pads them to
 * whole 16-entry blocks. encryptData then runs encryptBlock on each block separately and writes
 * the results into one byte array.
 */
package com.velromex

import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.Default
import com.ditchoom.buffer.PlatformBuffer

/** Simple password based encoder. */
class HLEncoder(password: String) {
  /**
   * Round keys as rows of four words, one row per round from 0 to rounds. Fifteen rows fit the
   * 14-round case, and only the first four columns are written. Decryption rows are stored in
   * reverse round order.
   */
  private val decryptionKeys: Array<Array<Int>> = createArray(15, 8)
  private val encryptionKeys: Array<Array<Int>> = createArray(15, 8)
  private var keyInitialized = false
  private var rounds = 0
  /**
   * Working copy of the key words, at most 8 for a 32-entry block; each expansion pass rewrites it
   * in place.
   */
  private val keyWords = Array(8) { 0 }

  private fun createArray(length: Int, maxLength: Int): Array<Array<Int>> {
    val array = Array(length) { arrayOf<Int>() }
    for (i in 0 until length) {
      array[i] = Array(maxLength) { 0 }
    }
    return array
  }

  init {
    // A key block holds at most 32 bytes, so a longer password keys with its first 32 characters.
    makeKey(password.take(32).map(Char::code).toIntArray())
  }

  /**
   * Returns null for an empty challenge. Otherwise each character becomes one entry, so a
   * 20-character challenge pads to 32 entries and yields a 32-byte buffer.
   */
  fun getEncryptedPassword(challenge: String): PlatformBuffer? {
    if (challenge.isNotEmpty()) {
      return BufferFactory.Default.wrap(encrypt(challenge.map(Char::code).toIntArray())!!)
    }
    return null
  }

  private fun makeKey(chars: IntArray) {
    val block = makeBlock(chars, 0)
    makeKeyFromBlock(block)
  }

  /**
   * Reinterprets the Int bits as unsigned, so shr shifts in zeros and the value combines with the
   * unsigned table entries.
   */
  private val Int.ub: UInt
    get() {
      return this.toUInt()
    }

  /* Table entries are longs; only their low 32 bits take part in the cipher. */
  private val Long.ub: UInt
    get() {
      return this.toUInt()
    }

  /**
   * Rounds the length up to a multiple of 16, at least 16, and fills the tail with byFill. For
   * example, 5 codes give 16 entries, and 20 codes give 20/16 = 1 plus 1 for the remainder, so 32
   * entries. Because the password is cut to 32 characters, its block is 16 or 32 entries long.
   */
  private fun makeBlock(chars: IntArray, byFill: Int): IntArray {
    val iLen = if (chars.size >= 16) chars.size else 16
    val block = IntArray((iLen / 16 + (if (iLen % 16 > 0) 1 else 0)) * 16)
    block.indices.forEach { i ->
      block[i] = if (i < chars.size) chars[i] else byFill
    }
    return block
  }

  /**
   * Sizes other than 16, 24 or 32 leave keyInitialized false, so encrypt then returns null.
   */
  private fun makeKeyFromBlock(block: IntArray) {
    if (block.isNotEmpty()) {
      if (block.size == 16 || block.size == 24 || block.size == 32) {
        this.rounds = when (block.size) {
          16 -> {
            10
          }

          24 -> {
            12
          }

          else -> {
            14
          }
        }
        var kp2 = 0
        for (i in 0..this.rounds) {
          for (j in 0 until 4) {
            this.encryptionKeys[i][j] = kp2
            this.decryptionKeys[i][j] = kp2
          }
        }


        /* Total number of round key words, and number of key words in the block */
        val kcn: Int = (this.rounds + 1) * 4
        val kcc: Int = block.size / 4

        /* Initialize the key array */
        for (t in 0 until kcc)
          // Packs four block entries big-endian into one word; for example, 0x61, 0x62, 0x63 and
          // 0x64 become 0x61626364.
          this.keyWords[t] =
            ((block[t * 4 + 0] shl 24).ub or (block[t * 4 + 1] shl 16).ub or (block[t * 4 + 2] shl 8).ub or (block[t * 4 + 3]).ub).toInt()

        // Copies the original key words straight in. Word t goes to encryption row t/4, column
        // t%4, and to decryption row rounds - t/4, so with 10 rounds word 5 lands in rows 1 and 9.
        var t = 0
        while ((t < kcc) and (t < kcn)) {
          this.encryptionKeys[t / 4][t % 4] = this.keyWords[t]
          this.decryptionKeys[this.rounds - (t / 4)][t % 4] = this.keyWords[t]
          t++
        }

        var tt: UInt
        var rconpointer = 0
        // Each pass derives kcc new words from the previous ones. For a 16-entry key kcn is 44, so
        // after the first 4 words, ten passes of 4 fill rows 1 to 10.
        while (t < kcn) {
          tt = this.keyWords[kcc - 1].ub
          // Mixes the last word into word 0: its bytes go through smS with a one-byte rotation,
          // and the current smRcon entry is XORed into the top byte.
          this.keyWords[0] = (this.keyWords[0].ub xor (smS[((tt shr 16) and 0xFFu).toInt()].ub shl 24) xor
              (smS[((tt shr 8) and 0xFFu).toInt()]
                .ub shl 16) xor (smS[(tt and 0xFFu).toInt()]
            .ub shl 8) xor smS[((tt shr 24) and 0xFFu).toInt()]
            .ub xor (smRcon[rconpointer]
            .ub shl 24)).toInt()

          if (kcc != 8) {
            var b = 0
            // Chains forward: each word is XORed with the already updated word before it.
            for (c in 1 until kcc) {
              this.keyWords[c] = (this.keyWords[c].ub xor this.keyWords[b].ub).toInt()
              b++
            }
          } else {
            val kcb = kcc / 2
            var b = 0
            for (c in 1 until kcb) {
              this.keyWords[c] = (this.keyWords[c].ub xor this.keyWords[b].ub).toInt()
              b++
            }
            // For 8-word keys, word 4 is also XORed with a byte substitution of word 3, without
            // rotation or constant, before the second half is chained.
            tt = this.keyWords[kcb - 1].ub
            this.keyWords[kcb] = (this.keyWords[kcb].ub xor (smS[(tt and 0xFFu).toInt()].ub xor
                (smS[((tt shr 8) and 0xFFu).toInt()]
                  .ub shl 8) xor (smS[((tt shr 16) and 0xFFu).toInt()]
                .ub shl 16) xor (smS[((tt shr 24) and 0xFFu).toInt()]
                .ub shl 24))).toInt()

            b = kcb
            for (c in kcb + 1 until kcc) {
              this.keyWords[c] = (this.keyWords[c].ub xor this.keyWords[b].ub).toInt()
              b++
            }
          }

          // Stops at kcn, so the last pass may copy fewer than kcc words. For a 32-entry key kcn
          // is 60, so the final pass copies only 4.
          var c = 0
          while ((c < kcc) and (t < kcn)) {
            this.encryptionKeys[t / 4][t % 4] = this.keyWords[c]
            this.decryptionKeys[this.rounds - (t / 4)][t % 4] = this.keyWords[c]
            t++
            c++
          }
          rconpointer++
        }

        // Passes decryption rows 1 to rounds - 1 through the smU tables; the first and last rows
        // stay as raw key words.
        var i = 1
        while (i < this.rounds) {
          for (j in 0 until 4) {
            tt = this.decryptionKeys[i][j].toUInt()
            this.decryptionKeys[i][j] = (smU1[((tt shr 24) and 0xFFu).toInt()].ub xor smU2[((tt shr 16) and 0xFFu).toInt()].ub xor smU3[((tt shr 8) and 0xFFu).toInt()].ub xor smU4[((tt) and 0xFFu).toInt()].ub).toInt()
          }
          i++
        }
        keyInitialized = true
      }
    }
  }

  /**
   * Returns null until a key is set. It loads four big-endian words XORed with round key 0 and
   * then runs rounds - 1 table rounds, in which each output word takes bytes from all four inputs
   * in rotating order. The final round builds the 16 entries byte by byte from smS and the last
   * round key.
   */
  private fun encryptBlock(block: IntArray): IntArray? {
    if (!this.keyInitialized) {
      return null
    } else {
      var a = this.encryptionKeys[0][0].ub xor ((block[0] shl 24).ub or (block[1] shl 16).ub or (block[2] shl 8).ub or block[3].ub)
      var b = this.encryptionKeys[0][1].ub xor ((block[4] shl 24).ub or (block[5] shl 16).ub or (block[6] shl 8).ub or block[7].ub)
      var c = this.encryptionKeys[0][2].ub xor ((block[8] shl 24).ub or (block[9] shl 16).ub or (block[10] shl 8).ub or block[11].ub)
      var d = this.encryptionKeys[0][3].ub xor ((block[12] shl 24).ub or (block[13] shl 16).ub or (block[14] shl 8).ub or block[15].ub)
      val result = IntArray(16)
      for (i in 1 until this.rounds) {
        val a1 = this.encryptionKeys[i][0].ub xor smT1[((a shr 24) and 0xFFu).toInt()].ub xor smT2[((b shr 16) and 0xFFu).toInt()].ub xor smT3[((c shr 8) and 0xFFu).toInt()].ub xor smT4[(d and 0xFFu).toInt()].ub
        val b1 = this.encryptionKeys[i][1].ub xor smT1[((b shr 24) and 0xFFu).toInt()].ub xor smT2[((c shr 16) and 0xFFu).toInt()].ub xor smT3[((d shr 8) and 0xFFu).toInt()].ub xor smT4[(a and 0xFFu).toInt()].ub
        val c1 = this.encryptionKeys[i][2].ub xor smT1[((c shr 24) and 0xFFu).toInt()].ub xor smT2[((d shr 16) and 0xFFu).toInt()].ub xor smT3[((a shr 8) and 0xFFu).toInt()].ub xor smT4[(b and 0xFFu).toInt()].ub
        val d1 = this.encryptionKeys[i][3].ub xor smT1[((d shr 24) and 0xFFu).toInt()].ub xor smT2[((a shr 16) and 0xFFu).toInt()].ub xor smT3[((b shr 8) and 0xFFu).toInt()].ub xor smT4[(c and 0xFFu).toInt()].ub
        a = a1
        b = b1
        c = c1
        d = d1
      }
      // Shifting the round-key word leaves higher bits in the entry. encryptData keeps only the
      // low 8 bits through toByte.
      result[0] = ((this.encryptionKeys[this.rounds][0] shr 24).ub xor smS[((a shr 24) and 0xFFu).toInt()].ub).toInt()
      result[1] = ((this.encryptionKeys[this.rounds][0] shr 16).ub xor smS[((b shr 16) and 0xFFu).toInt()].ub).toInt()
      result[2] = ((this.encryptionKeys[this.rounds][0] shr 8).ub xor smS[((c shr 8) and 0xFFu).toInt()].ub).toInt()
      result[3] = (this.encryptionKeys[this.rounds][0].ub xor smS[(d and 0xFFu).toInt()].ub).toInt()
      result[4] = ((this.encryptionKeys[this.rounds][1] shr 24).ub xor smS[((b shr 24) and 0xFFu).toInt()].ub).toInt()
      result[5] = ((this.encryptionKeys[this.rounds][1] shr 16).ub xor smS[((c shr 16) and 0xFFu).toInt()].ub).toInt()
      result[6] = ((this.encryptionKeys[this.rounds][1] shr 8).ub xor smS[((d shr 8) and 0xFFu).toInt()].ub).toInt()
      result[7] = (this.encryptionKeys[this.rounds][1].ub xor smS[(a and 0xFFu).toInt()].ub).toInt()
      result[8] = ((this.encryptionKeys[this.rounds][2] shr 24).ub xor smS[((c shr 24) and 0xFFu).toInt()].ub).toInt()
      result[9] = ((this.encryptionKeys[this.rounds][2] shr 16).ub xor smS[((d shr 16) and 0xFFu).toInt()].ub).toInt()
      result[10] = ((this.encryptionKeys[this.rounds][2] shr 8).ub xor smS[((a shr 8) and 0xFFu).toInt()].ub).toInt()
      result[11] = (this.encryptionKeys[this.rounds][2].ub xor smS[(b and 0xFFu).toInt()].ub).toInt()
      result[12] = ((this.encryptionKeys[this.rounds][3] shr 24).ub xor smS[((d shr 24) and 0xFFu).toInt()].ub).toInt()
      result[13] = ((this.encryptionKeys[this.rounds][3] shr 16).ub xor smS[((a shr 16) and 0xFFu).toInt()].ub).toInt()
      result[14] = ((this.encryptionKeys[this.rounds][3] shr 8).ub xor smS[((b shr 8) and 0xFFu).toInt()].ub).toInt()
      result[15] = (this.encryptionKeys[this.rounds][3].ub xor smS[(c and 0xFFu).toInt()].ub).toInt()
      return result
    }
  }

  private fun encrypt(source: IntArray): ByteArray? {
    // The source is zero-padded to whole 16-entry blocks before encryption.
    return if (!keyInitialized) null else encryptData(makeBlock(source, 0))
  }

  private fun encryptData(data: IntArray): ByteArray? {
    // Only positive multiples of 16 are accepted; makeBlock output always qualifies.
    if (data.size >= 16) {
      if (data.size % 16 != 0) {
        return null
      } else {
        return ByteArray(data.size).also { byEncrypted ->
          (0 until (data.size / 16)).forEach { iBlock ->
            val block = data.sliceArray(iBlock * 16 until iBlock * 16 + 16).takeIf(IntArray::isNotEmpty) ?: IntArray(16)
            // Every block is encrypted with the same round keys and no chaining, so equal input
            // blocks give equal output bytes.
            val result = encryptBlock(block)
            result?.forEachIndexed { i, byte ->
              byEncrypted[iBlock * 16 + i] = byte.toByte()
            }
          }
        }
      }
    } else {
      return null
    }
  }

}
