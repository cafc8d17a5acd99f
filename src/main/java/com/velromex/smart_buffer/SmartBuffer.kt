/*
 * Package-wide defaults: a size of 4096 and UTF-8 as the text encoding.
 */
package com.velromex.smart_buffer

import java.nio.charset.Charset

import kotlin.text.Charsets

const val DEFAULT_SMARTBUFFER_SIZE = 4096
val DEFAULT_SMARTBUFFER_ENCODING: Charset = Charsets.UTF_8
