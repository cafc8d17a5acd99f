package com.velromex

/*
 * Rijndael (AES, FIPS-197) tables used by HLEncoder, computed at load time.
 * Words are big-endian (row 0 in bits 31..24) and stored as non-negative longs.
 */

/* Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1. */
private fun gfMul(a: Int, b: Int): Int {
  var x = a
  var y = b
  var r = 0
  while (y != 0) {
    if (y and 1 != 0) r = r xor x
    x = (x shl 1) xor (if (x and 0x80 != 0) 0x11b else 0)
    y = y shr 1
  }
  return r
}

private fun rotl8(b: Int, n: Int): Int = ((b shl n) or (b shr (8 - n))) and 0xFF

/* Column word for byte x multiplied by the coefficients of rows 0..3. */
private fun gfWord(x: Int, c0: Int, c1: Int, c2: Int, c3: Int): Long =
  (gfMul(c0, x).toLong() shl 24) or (gfMul(c1, x).toLong() shl 16) or
      (gfMul(c2, x).toLong() shl 8) or gfMul(c3, x).toLong()

/* S-box: multiplicative inverse (0 maps to 0) followed by the affine transform. */
internal val smS: LongArray = LongArray(256) { x ->
  val inv = if (x == 0) 0 else (1..255).first { gfMul(x, it) == 1 }
  (inv xor rotl8(inv, 1) xor rotl8(inv, 2) xor rotl8(inv, 3) xor rotl8(inv, 4) xor 0x63).toLong()
}

/* Round constants 01, 02, 04, ... (plain bytes; HLEncoder shifts them into the top byte). */
internal val smRcon: LongArray = LongArray(10) { i ->
  var r = 1
  repeat(i) { r = gfMul(r, 2) }
  r.toLong()
}

/* Encryption tables: SubBytes + MixColumns (02 03 01 01), one table per input row. */
internal val smT1: LongArray = LongArray(256) { gfWord(smS[it].toInt(), 2, 1, 1, 3) }
internal val smT2: LongArray = LongArray(256) { gfWord(smS[it].toInt(), 3, 2, 1, 1) }
internal val smT3: LongArray = LongArray(256) { gfWord(smS[it].toInt(), 1, 3, 2, 1) }
internal val smT4: LongArray = LongArray(256) { gfWord(smS[it].toInt(), 1, 1, 3, 2) }

/* InvMixColumns tables (0e 0b 0d 09) for the decryption key schedule. */
internal val smU1: LongArray = LongArray(256) { gfWord(it, 0x0e, 0x09, 0x0d, 0x0b) }
internal val smU2: LongArray = LongArray(256) { gfWord(it, 0x0b, 0x0e, 0x09, 0x0d) }
internal val smU3: LongArray = LongArray(256) { gfWord(it, 0x0d, 0x0b, 0x0e, 0x09) }
internal val smU4: LongArray = LongArray(256) { gfWord(it, 0x09, 0x0d, 0x0b, 0x0e) }
