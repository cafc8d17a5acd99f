/*
 * Package-wide defaults: a size of 4096 and UTF-8 as the text encoding.
 */
package com.velromex.smart_buffer

import com.ditchoom.buffer.BufferFactory
import com.ditchoom.buffer.PlatformBuffer
import com.ditchoom.buffer.default
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlin.math.max
import kotlin.math.min

const val DEFAULT_SMARTBUFFER_SIZE = 4096
val DEFAULT_SMARTBUFFER_ENCODING: Charset = Charsets.UTF_8

/*
 * A growable byte store over a PlatformBuffer that keeps its own read position, write position and
 * `length`, which is the count of managed bytes. Typed reads pass a small reader lambda to
 * readNumberValue, which checks bounds against `length` through ensureReadable. Writes go through
 * writeNumberValue or handleString/handleBuffer, then ensureWritable and ensureCapacity, which may
 * swap in a larger backing buffer. Inserts first call ensureInsertable and then shift later bytes
 * toward the end before writing. The NT variants add or look for a single zero byte as a
 * terminator, so a reference to `buff` can go stale after any write that grows it.
 */
/**
 * This class represents an extension to a Buffer object.
 * This extended Buffer includes implicit position tracking
 * for both write and read operations.
 */
class SmartBuffer {

  /**
   * Each reader lambda only fetches a value at the absolute offset it is given. readNumberValue
   * owns the bounds check and the advance of readOffset, so the lambdas stay free of position
   * logic.
   */
  private val readInt8Reader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.get(offset).toInt()
  }

  private val readInt16BEReader: (buff: PlatformBuffer, offset: Int) -> Short = {buff, offset ->
    buff.getShort(offset)
  }

  private val readInt16LEReader: (buff: PlatformBuffer, offset: Int) -> Short = {buff, offset ->
    buff.getShort(offset)
  }

  private val readInt32BEReader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.getInt(offset)
  }

  private val readInt32LEReader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.getInt(offset)
  }

  private val readInt64BEReader: (buff: PlatformBuffer, offset: Int) -> Long = {buff, offset ->
    buff.getLong(offset)
  }

  private val readInt64LEReader: (buff: PlatformBuffer, offset: Int) -> Long = {buff, offset ->
    buff.getLong(offset)
  }

  /**
   * The signed Int produced here is masked to 0..255 later, in readUInt8.
   */
  private val readUInt8Reader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.get(offset).toInt()
  }

  private val readUInt16BEReader: (buff: PlatformBuffer, offset: Int) -> Short = {buff, offset ->
    buff.getShort(offset)
  }

  private val readUInt16LEReader: (buff: PlatformBuffer, offset: Int) -> Short = {buff, offset ->
    buff.getShort(offset)
  }


  private val readUInt32BEReader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.getInt(offset)
  }

  private val readUInt32LEReader: (buff: PlatformBuffer, offset: Int) -> Int = {buff, offset ->
    buff.getInt(offset)
  }

  private val readUInt64BEReader: (buff: PlatformBuffer, offset: Int) -> Long = {buff, offset ->
    buff.getLong(offset)
  }

  private val readUInt64LEReader: (buff: PlatformBuffer, offset: Int) -> Long = {buff, offset ->
    buff.getLong(offset)
  }

  private val readFloatBEReader: (buff: PlatformBuffer, offset: Int) -> Float = {buff, offset ->
    buff.getFloat(offset)
  }

  private val readFloatLEReader: (buff: PlatformBuffer, offset: Int) -> Float = {buff, offset ->
    buff.getFloat(offset)
  }

  private val readDoubleBEReader: (buff: PlatformBuffer, offset: Int) -> Double = {buff, offset ->
    buff.getDouble(offset)
  }

  private val readDoubleLEReader: (buff: PlatformBuffer, offset: Int) -> Double = {buff, offset ->
    buff.getDouble(offset)
  }

  /**
   * Count of bytes holding data, kept apart from the backing capacity. Reads may not go past it,
   * writes raise it to offset plus size, and inserts add to it. clear sets it to 0 but leaves the
   * stored bytes in place.
   */
  var length: Int = 0

  /**
   * Charset used by the string methods whenever a call passes none.
   */
  var encoding: Charset = DEFAULT_SMARTBUFFER_ENCODING

  private var _buff: PlatformBuffer? = null

  /**
   * Only the constructor and ensureCapacity assign this. ensureCapacity replaces it with a new,
   * larger buffer, so outside code should read it again after writes instead of keeping the old
   * reference.
   */
  var buff: PlatformBuffer?
    get() {
      return _buff
    }
    private set(value){
      _buff = value
    }

  private var _writeOffset = 0

  /**
   * Outside callers pass through checkOffsetValue and checkTargetOffset here. Internal code
   * assigns _writeOffset directly, so those checks don't run on internal moves.
   */
  var writeOffset: Int
    get() = _writeOffset
    set(offset){
      checkOffsetValue(offset)
      checkTargetOffset(offset, this)
      _writeOffset = offset
    }

  private var _readOffset = 0

  /**
   * Same split as writeOffset: the setter validates, and internal reads advance _readOffset
   * directly.
   */
  var readOffset: Int
    get() = _readOffset
    set(offset){
      checkOffsetValue(offset)
      checkTargetOffset(offset, this)
      _readOffset = offset
    }

  /**
   * The backing buffer is picked in this order: size, then buff, then a default of 4096 bytes. For
   * example, options carrying both size 100 and a buffer allocate 100 bytes and ignore the buffer.
   * A null options object is accepted, but a non-null one is rejected when isSmartBufferOptions
   * finds none of its fields set.
   */
  constructor(options: SmartBufferOptions? = null){
    if(options == null || isSmartBufferOptions(options)){
      //Set object encoding
      options?.encoding?.let {
        encoding = it
      }

      if(options?.size != null){
        // A size of zero or below throws instead of allocating an empty buffer.
        if(isFiniteInteger(options.size ?: 0) && (options.size ?: 0) > 0){
          buff = BufferFactory.default.allocate(options.size ?: 0)
        }else{
          throw IllegalArgumentException("Invalid size provided. Size must be a valid integer greater than zero.")
        }

      }else if(options?.buff != null){
        // The caller's buffer is used as is, not copied. Writes through this SmartBuffer reach it
        // until growth replaces `buff`.
        buff = options.buff
        //Use the supplied buffer's capacity as the initial length.
        length = options.buff?.capacity ?: 0
      }else{
        // With the default allocation `length` stays 0, so nothing can be read until something is
        // written.
        buff = BufferFactory.default.allocate(DEFAULT_SMARTBUFFER_SIZE)
      }
    }else{
      throw IllegalArgumentException("Invalid SmartBufferOptions object supplied to SmartBuffer constructor or factory methods.")
    }
  }

  /**
   * The result stays in -128..127. For example, a stored 0xFF reads as -1.
   */
  fun readInt8(offset: Int? = null): Int{
    return readNumberValue(readInt8Reader, 1, offset)
  }

  fun readInt16BE(offset: Int? = null): Short{
    return readNumberValue(readInt16BEReader, 2, offset)
  }

  fun readInt16LE(offset: Int? = null): Short{
    val value = readNumberValue(readInt16LEReader, 2, offset)
    return java.lang.Short.reverseBytes(value)
  }

  fun readInt32BE(offset: Int? = null): Int{
    return readNumberValue(readInt32BEReader, 4, offset)
  }

  fun readInt32LE(offset: Int? = null): Int{
    val value = readNumberValue(readInt32LEReader, 4, offset)
    return java.lang.Integer.reverseBytes(value)
  }

  fun readInt64BE(offset: Int? = null): Long{
    return readNumberValue(readInt64BEReader, 8, offset)
  }

  fun readInt64LE(offset: Int? = null): Long{
    val value = readNumberValue(readInt64LEReader, 8, offset)
    return java.lang.Long.reverseBytes(value)
  }

  /**
   * toByte keeps only the low 8 bits, so 300 is stored as 44.
   */
  fun writeInt8(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
                    buff.set(offset, value.toByte())
    }, 1, value, offset)
  }

  /**
   * Unlike writeInt8, this moves the bytes from offset onward up by one place and always adds 1 to
   * writeOffset, even when offset lies before it.
   */
  fun insertInt8(value: Int, offset: Int): SmartBuffer {
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value.toByte())
    }, 1, value, offset)
  }

  fun writeInt16BE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value.toShort())
    }, 2, value, offset)
  }

  fun insertInt16BE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value.toShort())
    }, 2, value, offset)
  }

  fun writeInt16LE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Short.reverseBytes(value.toShort()))
    }, 2, value, offset)
  }

  fun insertInt16LE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Short.reverseBytes(value.toShort()))
    }, 2, value, offset)
  }

  fun writeInt32BE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun insertInt32BE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun writeInt32LE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Integer.reverseBytes(value))
    }, 4, value, offset)
  }

  fun insertInt32LE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Integer.reverseBytes(value))
    }, 4, value, offset)
  }

  fun writeInt64BE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value.toLong())
    }, 8, value, offset)
  }

  fun insertInt64BE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value.toLong())
    }, 8, value, offset)
  }

  fun writeInt64LE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Long.reverseBytes(value.toLong()))
    }, 8, value, offset)
  }

  fun insertInt64LE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Long.reverseBytes(value.toLong()))
    }, 8, value, offset)
  }

  /**
   * Masking with 0xff turns the signed byte into 0..255, so a stored 0xFF reads as 255.
   */
  fun readUInt8(offset: Int? = null): Int{
    return readNumberValue(readUInt8Reader, 1, offset) and 0xff
  }

  /**
   * The mask maps the signed Short onto 0..65535. For example, -1 reads as 65535.
   */
  fun readUInt16BE(offset: Int? = null): Int{
    val value = readNumberValue(readUInt16BEReader, 2, offset)
    return value.toInt() and 0xffff
  }

  fun readUInt16LE(offset: Int? = null): Int{
    val value = readNumberValue(readUInt16LEReader, 2, offset)
    return java.lang.Short.reverseBytes(value).toInt() and 0xffff
  }

  fun readUInt32BE(offset: Int? = null): Int{
    return readNumberValue(readUInt32BEReader, 4, offset)
  }

  fun readUInt32LE(offset: Int? = null): Int{
    val value = readNumberValue(readUInt32LEReader, 4, offset)
    return java.lang.Integer.reverseBytes(value)
  }

  fun readUInt64BE(offset: Int? = null): Long{
    return readNumberValue(readUInt64BEReader, 8, offset)
  }

  fun readUInt64LE(offset: Int? = null): Long{
    val value = readNumberValue(readUInt64LEReader, 8, offset)
    return java.lang.Long.reverseBytes(value)
  }

  fun writeUInt8(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value.toByte())
    }, 1, value, offset)
  }

  fun insertUInt8(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value.toByte())
    }, 1, value, offset)
  }

  fun writeUInt16BE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value.toShort())
    }, 2, value, offset)
  }

  fun insertUInt16BE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value.toShort())
    }, 2, value, offset)
  }

  fun writeUInt16LE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Short.reverseBytes(value.toShort()))
    }, 2, value, offset)
  }

  fun insertUInt16LE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Short.reverseBytes(value.toShort()))
    }, 2, value, offset)
  }

  fun writeUInt32BE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun insertUInt32BE(value: Int, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun writeUInt32LE(value: Int, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Integer.reverseBytes(value))
    }, 4, value, offset)
  }

  fun insertUInt32LE(value: Long, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Integer.reverseBytes(value.toInt()))
    }, 4, value, offset)
  }

  fun writeUInt64BE(value: Long, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 8, value, offset)
  }

  fun insertUInt64BE(value: Long, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 8, value, offset)
  }

  fun writeUInt64LE(value: Long, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Long.reverseBytes(value))
    }, 8, value, offset)
  }

  fun insertUInt64LE(value: Long, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Long.reverseBytes(value))
    }, 8, value, offset)
  }

  fun readFloatBE(offset: Int? = null): Float{
    return readNumberValue(readFloatBEReader, 4, offset)
  }

  fun readFloatLE(offset: Int? = null): Float{
    val floatValue = readNumberValue(readFloatLEReader, 4, offset)
    return java.lang.Float.intBitsToFloat(java.lang.Integer.reverseBytes(java.lang.Float.floatToRawIntBits(floatValue)))
  }

  fun writeFloatBE(value: Float, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun insertFloatBE(value: Float, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 4, value, offset)
  }

  fun writeFloatLE(value: Float, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Float.intBitsToFloat(java.lang.Integer.reverseBytes(java.lang.Float.floatToRawIntBits(value))))
    }, 4, value, offset)
  }

  fun insertFloatLE(value: Float, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Float.intBitsToFloat(java.lang.Integer.reverseBytes(java.lang.Float.floatToRawIntBits(value))))
    }, 4, value, offset)
  }

  fun readDoubleBE(offset: Int? = null): Double{
    return readNumberValue(readDoubleBEReader, 8, offset)
  }

  fun readDoubleLE(offset: Int? = null): Double{
    val doubleValue = readNumberValue(readDoubleLEReader, 8, offset)
    return java.lang.Double.longBitsToDouble(java.lang.Long.reverseBytes(java.lang.Double.doubleToRawLongBits(doubleValue)))
  }

  fun writeDoubleBE(value: Double, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 8, value, offset)
  }

  fun insertDoubleBE(value: Double, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, value)
    }, 8, value, offset)
  }

  fun writeDoubleLE(value: Double, offset: Int? = null): SmartBuffer{
    return writeNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Double.longBitsToDouble(java.lang.Long.reverseBytes(java.lang.Double.doubleToRawLongBits(value))))
    }, 8, value, offset)
  }

  fun insertDoubleLE(value: Double, offset: Int): SmartBuffer{
    return insertNumberValue({buff, offset, value ->
      buff.set(offset, java.lang.Double.longBitsToDouble(java.lang.Long.reverseBytes(java.lang.Double.doubleToRawLongBits(value))))
    }, 8, value, offset)
  }

  /**
   * With no length, the count comes from remaining() on the backing buffer and not from length
   * minus readOffset. A given length is capped at that same remaining(). The returned text stops
   * at the first zero byte, but readOffset still moves past every byte read. For example, reading
   * 4 bytes of 'h','i',0,'x' returns "hi" and adds 4.
   */
  fun readString(length: Int? = null, encoding: Charset? = null): String{
    var lengthVal: Int = length ?: remaining()
    if(length != null){
      checkLengthValue(length)
      lengthVal = min(length, remaining())
    }

    val encodingVal: Charset = encoding ?: this.encoding

    var bytes = ByteArray(lengthVal)

    // readByteArray reads from the backing buffer's own position, so that position is set to
    // readOffset first.
    buff?.let {
      it.position(readOffset)
      bytes = it.readByteArray(lengthVal)
    }

    _readOffset += lengthVal

    // Stop at the first null byte, if any
    val endIndex = bytes.indexOfFirst { it == 0.toByte() }
    val actualEndIndex = if(endIndex == -1) bytes.size else endIndex

    return bytes.copyOfRange(0, actualEndIndex).toString(encodingVal)
  }

  /**
   * Existing bytes from offset onward move up by the string's encoded byte count to make room.
   */
  fun insertString(value: String, offset: Int, encoding: Charset? = null): SmartBuffer{
    checkOffsetValue(offset)
    val charset = encoding ?: this.encoding
    return handleString(value, true, offset, charset)
  }

  /**
   * handleString always receives an Int here, so it takes the max branch. When offset equals
   * writeOffset this matches a plain advance: max(w, w + n) = w + n.
   */
  fun writeString(value: String, offset: Int? = null, encoding: Charset? = null): SmartBuffer{
    val offsetVal = offset ?: writeOffset
    val charset = encoding ?: this.encoding
    return handleString(value, false, offsetVal, charset)
  }

  /**
   * Scans from readOffset up to `length` for the first zero byte and returns the bytes before it.
   * readOffset is then placed one past the terminator. For example, with 'o','k',0 at readOffset 0
   * it returns "ok" and sets readOffset to 3.
   */
  fun readStringNT(encoding: Charset? = null): String{
    val encodingVal = encoding ?: this.encoding
    val nullPos = buff?.let { buffVal ->
      for(i in readOffset until length){
        if(buffVal[i] == 0.toByte()){
          return@let i
        }
      }
      return@let length
    } ?: 0

    var bytes = ByteArray(nullPos - readOffset)

    buff?.let {
      it.position(readOffset)
      bytes = it.readByteArray(bytes.size)
    }

    //Advance read pos past the null byte
    _readOffset = nullPos + 1
    return bytes.toString(encodingVal)
  }

  /**
   * Two inserts run in turn: the string first, then a zero byte at offset + value.length. Each
   * insert shifts the later data again.
   */
  fun insertStringNT(value: String, offset: Int, encoding: Charset? = null): SmartBuffer{
    checkOffsetValue(offset)
    //Written values - num bytes written is string length + 1 byte for null byte
    insertString(value, offset, encoding)
    insertUInt8(0, offset + value.length)
    return this
  }

  /**
   * With no offset, writeString has already moved writeOffset past the text, so the zero byte
   * lands right after it. For example, "ab" from writeOffset 0 fills bytes 0..1 and puts the zero
   * at 2, leaving writeOffset at 3.
   */
  fun writeStringNT(value: String, offset: Int? = null, encoding: Charset? = null): SmartBuffer{
    writeString(value, offset, encoding)
    writeUInt8(0, offset?.let { it + value.length } ?: writeOffset)
    return this
  }

  /**
   * The end is capped at `length`. For example, readOffset 4, length 10 and a request of 20 return
   * 6 bytes and leave readOffset at 10. The result wraps a fresh array, so it doesn't share memory
   * with `buff`.
   */
  fun readBuffer(length: Int = remaining()): PlatformBuffer{
    checkLengthValue(length)
    val endPoint = min(this.length, readOffset + length)
    var bytes = ByteArray(endPoint - readOffset)

    buff?.let {
      it.position(readOffset)
      bytes = it.readByteArray(bytes.size)
    }

    _readOffset = endPoint

    return BufferFactory.default.wrap(bytes)
  }

  /**
   * Goes through handleBuffer's insert path, which makes room by moving the later bytes up.
   */
  fun insertBuffer(value: PlatformBuffer, offset: Int): SmartBuffer{
    checkOffsetValue(offset)

    return handleBuffer(value, true, offset)
  }

  fun writeBuffer(value: PlatformBuffer, offset: Int = writeOffset): SmartBuffer{
    return handleBuffer(value, false, offset)
  }

  /**
   * Works like readStringNT but returns raw bytes. A null backing buffer makes nullPos fall back
   * to `length`.
   */
  fun readBufferNT(): PlatformBuffer{
    val nullPos = buff?.let {buffer ->
      for (index in readOffset until length) {
        if (buffer[index] == 0.toByte()) {
          return@let index
        }
      }
      return@let length
    } ?: length

    var bytes = ByteArray(nullPos - readOffset)
    buff?.let {
      it.position(readOffset)
      bytes = it.readByteArray(bytes.size)
    }

    //Advance read pos past the null byte
    _readOffset = nullPos + 1
    return BufferFactory.default.wrap(bytes)
  }

  /**
   * The zero byte goes at offset + value.remaining(), which is read after insertBuffer has run.
   */
  fun insertBufferNT(value: PlatformBuffer, offset: Int): SmartBuffer{
    checkOffsetValue(offset)

    //Written values - num bytes written is buffer length + 1 byte for null byte
    insertBuffer(value, offset)
    insertUInt8(0, offset + value.remaining())
    return this
  }

  /**
   * The terminator goes at offset + value.capacity, right after the copied buffer.
   */
  fun writeBufferNT(value: PlatformBuffer, offset: Int = writeOffset): SmartBuffer{
    checkOffsetValue(offset)
    writeBuffer(value, offset)
    writeUInt8(0, offset + value.capacity)
    return this
  }

  /**
   * Only the positions and `length` are reset. The backing buffer, its capacity and its old bytes
   * stay, and later writes overwrite them.
   */
  fun clear(): SmartBuffer{
    _writeOffset = 0
    _readOffset = 0
    length = 0
    return this
  }

  /**
   * This counts from the backing buffer's own position to its limit, which is not the same as
   * instanceRemaining.
   */
  private fun remaining(): Int{
    return buff!!.remaining()
  }

  /**
   * Unread managed bytes. For example, length 10 and readOffset 4 give 6.
   */
  fun instanceRemaining(): Int{
    return length - readOffset
  }

  /**
   * Copies the whole capacity into a new buffer, then restores the source position so later
   * internal reads don't change. The copy's limit is set to writeOffset and its position to 0. For
   * example, with capacity 4096 and writeOffset 12 the clone reads exactly 12 bytes from the
   * start.
   */
  fun toBuffer(): PlatformBuffer{
    val data = buff!!
    val clone = BufferFactory.default.allocate(data.capacity)
    //Save the current buffer's position, reset the position to 0 for writing.
    val sourceP = data.position()
    data.position(0)
    clone.write(data)
    //restore the buffer position
    data.position(sourceP)
    clone.setLimit(writeOffset)
    clone.position(0)
    return clone
  }

  fun toString(encoding: Charset = this.encoding): String{
    return buff!!.toString()
  }

  /**
   * Does the same as clear: no memory is released, and the instance stays usable.
   */
  fun destroy(): SmartBuffer{
    return clear()
  }

  /**
   * An Int in offsetOrEncoding picks the start offset and a Charset overrides the encoding.
   * Anything else keeps writeOffset. Byte length comes from the chosen charset, so in UTF-8 "é"
   * counts as 2. Inserts go through ensureInsertable and the shift loop, while writes only go
   * through ensureWritable. The bytes are then stored one at a time at absolute indexes.
   */
  private fun handleString(value: String, isInsert: Boolean, offsetOrEncoding: Any?, encoding: Charset): SmartBuffer{
    var offset = writeOffset
    var usedEncoding = encoding
    if(offsetOrEncoding is Int) {
      offset = offsetOrEncoding
    }else if(offsetOrEncoding is Charset) {
      usedEncoding = offsetOrEncoding
    }
    val byteLength = value.toByteArray(usedEncoding).size

    if(isInsert){
      ensureInsertable(byteLength, offset)
    }else{
      ensureWritable(byteLength, offset)
    }

    if(isInsert) {
      buff!!.let { buffer ->
        //Reset the buffer for writing
        buffer.resetForWrite()

        // Start from the end and insert the data chunks into the modified data
        var i = buffer.capacity - 1

        // Move only one byte per iteration until the end point is reached.
        while (i >= offset + byteLength) {
          // The copy runs from the top index downward, so each source byte is read before the
          // shift overwrites it. An upward copy would smear the first byteLength bytes across the
          // gap.
          buffer.set(i, buffer[i - byteLength])
          // Decrement the index
          i -= 1
        }
      }
    }

    value.toByteArray(usedEncoding)
      .forEachIndexed { index, item ->
        buff!!.set(offset+index, item)
      }

    // Inserts always add byteLength. Writes at an explicit offset only move writeOffset when they
    // end past it. For example, with writeOffset 10, "ab" at 2 leaves 10, while "ab" at 10 gives
    // 12.
    if(isInsert){
      //Manually shift since ensureInsertable only increments length value
      _writeOffset += byteLength
    }else if(offsetOrEncoding is Int){
      //Manually check since ensureWritable doesn't know if the offset is already contained in the buffer
      _writeOffset = max(writeOffset, offset + byteLength)
    }else{
      //Automatically shift
      _writeOffset += byteLength
    }


    return this
  }

  /**
   * Capacity and `length` are checked against value.remaining() before any bytes move, through the
   * insert or write helper that matches the call.
   */
  private fun handleBuffer(value: PlatformBuffer, isInsert: Boolean, offset: Int): SmartBuffer{

    if(isInsert){
      ensureInsertable(value.remaining(), offset)
    }else{
      ensureWritable(value.remaining(), offset)
    }

    if(offset != writeOffset) {
      buff!!.let { buffer ->
        //Reset the buffer for writing
        buffer.resetForWrite()

        // Start from the end and insert the data chunks into the modified data
        var i = buffer.capacity - 1

        // Move only one byte per iteration until the end point is reached.
        while (i >= offset + value.capacity) {
          // Same top-down copy as in handleString, so overlapping bytes are read before they're
          // overwritten.
          buffer.set(i, buffer[i - value.capacity])
          // Decrement the index
          i -= 1
        }
      }
    }

    // write copies into `buff` starting at its current position, so the position must sit at
    // offset first.
    buff!!.position(offset)
    buff!!.write(value)

    // writeOffset follows the same three cases as handleString: always advance for inserts, take
    // the max for writes elsewhere, and advance for writes at writeOffset.
    if(isInsert){
      //Manually shift since ensureInsertable only increments length value
      _writeOffset += value.remaining()
    }else if(offset != writeOffset){
      //Manually check since ensureWritable doesn't know if the offset is already contained in the buffer
      _writeOffset = max(writeOffset, offset + value.remaining())
    }else{
      //Automatically shift
      _writeOffset += value.remaining()
    }

    return this
  }

  /**
   * Does nothing while minLength fits in the current capacity. Otherwise it allocates a larger
   * buffer and copies into it.
   */
  private fun ensureCapacity(minLength: Int){
    val oldLength = buff?.capacity ?: 0
    if(minLength > oldLength){
      val data = BufferFactory.default.allocate(oldLength)
      buff!!.position(0)
      data.write(buff!!)

      // Grow by a factor of 1.5
      var newLength = (oldLength * 3)/2 + 1
      // Growth is 1.5 times plus one, unless that is still too small. For example, capacity 4096
      // and minLength 5000 give 6145, while minLength 10000 gives 10000.
      if(newLength < minLength){
        newLength = minLength
      }

      // `buff` now points at a new object, and any earlier reference to the old backing buffer no
      // longer receives writes.
      buff = BufferFactory.default.allocate(newLength)
      data.position(0)
      buff?.write(data)
    }
  }

  /**
   * The check runs against `length`, not capacity, so allocated but unwritten bytes can't be read.
   * For example, length 6, readOffset 4 and a 4-byte read give 8 > 6 and throw
   * IndexOutOfBoundsException.
   */
  private fun ensureReadable(length: Int, offset: Int?){
    var offsetVal = this.readOffset
    if(offset != null){
      checkOffsetValue(offset)
      offsetVal = offset
    }

    if(offsetVal < 0 || offsetVal + length > this.length){
      throw IndexOutOfBoundsException("Attempted to read beyond the bounds of the managed data.")
    }
  }

  /**
   * Grows capacity to cover offset + dataLength, then raises `length` if the write ends past it.
   * `length` never shrinks here. For example, with length 6, writing 4 bytes at 4 gives 8, while
   * writing 2 at 0 keeps 6.
   */
  fun ensureWritable(dataLength: Int, offset: Int? = null){
    val offsetVal = offset ?: this.writeOffset
    //Ensure enough capacity to write the data
    ensureCapacity(offsetVal + dataLength)

    if(offsetVal + dataLength > this.length){
      this.length = offsetVal + dataLength
    }
  }

  /**
   * Capacity is sized for the current `length` plus the new bytes, because an insert moves data up
   * rather than overwriting it.
   */
  private fun ensureInsertable(dataLength: Int, offset: Int){
    checkOffsetValue(offset)
    //Ensure enough capacity
    ensureCapacity(length + dataLength)
    // The caller moves the bytes from offset onward up by dataLength after this returns.

    // Update the managed length
    if(offset > this.length){
      // An offset past the end leaves a gap that counts as data. For example, length 10 with 2
      // bytes at offset 12 gives 14.
      this.length = offset + dataLength
    }else{
      // An insert inside the data only grows `length` by the inserted size. For example, length 10
      // with 4 bytes at offset 3 gives 14.
      this.length += dataLength
    }
  }

  /**
   * An explicit offset reads in place and leaves readOffset unchanged. Without one, the read
   * starts at readOffset and advances it by byteSize, so a sequence of calls walks through the
   * data.
   */
  private fun <T: Number> readNumberValue(func: (buff: PlatformBuffer, offset: Int) -> T, byteSize: Int, offset: Int?): T{
    ensureReadable(byteSize, offset)
    val value = func(buff!!, offset ?: readOffset)
    if(offset == null){
      _readOffset += byteSize
    }
    return value
  }

  /**
   * writeOffset always grows by byteSize, wherever the insert lands, because everything after
   * offset has moved up by that much.
   */
  private fun <T: Number> insertNumberValue(func: (buff: PlatformBuffer, offset: Int, value: T) -> Unit, byteSize: Int, value: T, offset: Int): SmartBuffer{
    checkOffsetValue(offset)
    //Ensure there is enough internal Buffer capacity to insert data. Also increments and checks this.length value.
    ensureInsertable(byteSize, offset)

    // Moves bytes from the top down so overlapping data isn't lost. For example, capacity 8,
    // offset 2 and byteSize 2 copy 5→7, 4→6, 3→5 and 2→4. The top byteSize bytes of capacity get
    // overwritten, which is why ensureInsertable has to grow capacity beforehand.
    buff!!.let {
      //Reset the buffer for writing
      it.resetForWrite()

      // Start from the end and insert the data chunks into the modified data
      var i = it.capacity - 1

      // Move only one byte per iteration until the end point is reached.
      while (i >= offset + byteSize) {
        it.set(i, it[i - byteSize])
        // Decrement the index
        i--
      }
    }

    // The value is written only after the shift, so it fills the gap just opened.
    func(buff!!, offset, value)
    _writeOffset += byteSize
    return this
  }

  /**
   * A null offset writes at writeOffset and advances it by byteSize. An explicit offset only
   * pushes writeOffset forward when the write ends past it. For example, with writeOffset 10, 4
   * bytes at 2 leave 10, while 4 bytes at 8 give 12.
   */
  private fun <T: Number> writeNumberValue(func: (buff: PlatformBuffer, offset: Int, value: T) -> Unit, byteSize: Int, value: T, offset: Int?): SmartBuffer{
    if(offset != null) {
      if (offset < 0) {
        throw IllegalArgumentException("Attempted to write beyond the bounds of the managed data.")
      }
      checkOffsetValue(offset)
    }
    val offsetVal = offset ?: this.writeOffset

    ensureWritable(byteSize, offsetVal)
    func(buff!!, offsetVal, value)

    if(offset != null){
      _writeOffset = max(writeOffset, offsetVal + byteSize)
    }else{
      _writeOffset += byteSize
    }
    return this
  }

  companion object {
    fun fromSize(size: Int, encoding: Charset?): SmartBuffer{
      return SmartBuffer(SmartBufferOptions(encoding, size))
    }

    /**
     * This defaults to UTF-8, while the constructor falls back to DEFAULT_SMARTBUFFER_ENCODING
     * when no encoding is given.
     */
    fun fromBuffer(buff: PlatformBuffer, encoding: Charset? = Charsets.UTF_8): SmartBuffer{
      return SmartBuffer(SmartBufferOptions(encoding, buff = buff))
    }

    fun fromOptions(options: SmartBufferOptions): SmartBuffer{
      return SmartBuffer(options)
    }

    /**
     * An options object with every field null fails this check, which makes the constructor throw.
     * A null options argument is handled separately by the constructor and is accepted.
     */
    fun isSmartBufferOptions(options: Any?): Boolean{
      // Valid when at least one option is set
      return options is SmartBufferOptions && (options.encoding != null || options.size != null || options.buff != null)
    }
  }
}
