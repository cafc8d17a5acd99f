/*
 * Checks that HLEncoder's encrypted password equals the JDK's AES/ECB without padding. The JDK
 * side is keyed with the password and applied to the text, both zero-padded.
 */
package com.velromex

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertNotNull

class HLEncoderTest {
  /**
   * Copies each char's low byte into 16 zero bytes. Every input here is at most 16 ASCII
   * characters.
   */
  private fun pad16(s: String) = ByteArray(16).also { b -> s.forEachIndexed { i, c -> b[i] = c.code.toByte() } }

  @Test
  fun encryptedPasswordMatchesAesEcb() {
    for ((password, text) in listOf("" to "a", "secret" to "hello", "0123456789abcdef" to "fedcba9876543210")) {
      val aes = Cipher.getInstance("AES/ECB/NoPadding")
      aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(pad16(password), "AES"))
      val buf = assertNotNull(HLEncoder(password).getEncryptedPassword(text))
      assertContentEquals(aes.doFinal(pad16(text)), ByteArray(buf.limit()) { buf.get(it) }, "'$password'/'$text'")
    }
  }

  @Test
  fun longPasswordsKeyWithTheirFirst32CharactersAndLongTextsUseEveryBlock() {
    val password = "0123456789abcdef0123456789ABCDEF-extra"
    val text = "a challenge over one block"
    val aes = Cipher.getInstance("AES/ECB/NoPadding")
    // The key is the first 32 characters. The 26-character text is zero-padded to 32 bytes, which
    // is two AES blocks.
    aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(password.take(32).toByteArray(), "AES"))
    val buf = assertNotNull(HLEncoder(password).getEncryptedPassword(text))
    assertContentEquals(aes.doFinal(text.toByteArray().copyOf(32)), ByteArray(buf.limit()) { buf.get(it) })
  }
}
