/*
 * Serves Chromium-embedded browser resource requests by fetching each URL through java.net
 * URLConnection. processRequest opens the connection and copies the request headers; for HTTP it
 * also sets the method, turns off redirect following and uploads any post body. getResponseHeaders
 * copies headers, status, MIME type and length into the CEF response, then readResponse streams
 * the body in chunks until it ends or fails, and cancel closes the input stream. All of these
 * share the single connection field, so processRequest must assign it before the other methods
 * run. Debug log messages come from a companion-object table that is decoded on demand by slot.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

class BackendDefaultCefResourceHandler : CefResourceHandler {
  /**
   * Assigned in processRequest and read by every other method; reading a lateinit property before
   * assignment throws, which is why cancel checks isInitialized.
   */
  private lateinit var connection: URLConnection

  @Suppress("DEPRECATION")
  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    return try {
      // A malformed URL throws MalformedURLException, an IOException subtype, so it lands in the
      // catch and the request is refused with false.
      connection = URL(request.url).openConnection()

      val headerMap = HashMap<String, String>()
      request.getHeaderMap(headerMap)
      for ((k, v) in headerMap) {
        connection.setRequestProperty(k, v)
      }

      // The local copy makes the smart cast to HttpURLConnection possible, since a mutable
      // property cannot be smart-cast.
      val connection = connection
      if (connection is HttpURLConnection) {
        // Redirects are not followed here, so a 3xx status and its Location header pass to CEF
        // unchanged; redirectUrl is never set.
        connection.instanceFollowRedirects = false
        connection.requestMethod = request.method

        // A null result skips the upload; otherwise doOutput has to be set before outputStream is
        // requested.
        val data = request.postData.asByteArray()
        if (data != null) {
          connection.doOutput = true
          connection.outputStream.buffered().use { out ->
            out.write(data)
          }
        }
      }

      // Signals CEF that headers can now be requested; returning true marks the request as
      // handled.
      callback.Continue()
      true
    }
    catch (e: IOException) {
      LOG.debug(decodeString(1804348735, -1804364251, 1804354988) + request.url, e)
      false
    }
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    val connection = connection

    for ((k, v) in connection.headerFields) {
      // Values for one header name are joined with ", "; the null key, which HttpURLConnection
      // uses for the status line, is skipped.
      if (k != null) response.setHeaderByName(k, v.joinToString(), true)
    }

    // Non-HTTP connections, such as file URLs, report 200; a failure while reading the HTTP status
    // yields -1.
    val responseCode = if (connection is HttpURLConnection) {
      try {
        connection.responseCode
      }
      catch (e: IOException) {
        LOG.debug(decodeString(-96911572, 96911042, -96905294), e)
        -1
      }
    }
    else {
      HttpURLConnection.HTTP_OK
    }

    response.status = responseCode
    // Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html"; a missing content
    // type leaves mimeType null.
    response.mimeType = connection.contentType?.substringBefore(';')
    // An unknown length comes through as -1.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val read = try {
      // May fill fewer than bytesToRead bytes; -1 means end of stream.
      connection.inputStream.read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(decodeString(49012202, -49002407, 49001839), e)
      -1
    }

    // Zero, end of stream or an error all end the response: the stream is closed and false tells
    // CEF there is no more data.
    if (read > 0) {
      bytesRead.set(read)
      return true
    }

    cancel()
    return false
  }

  override fun cancel() {
    if (!::connection.isInitialized) return
    // Close errors are swallowed, so cancel never throws IOException.
    try {
      connection.inputStream.close()
    }
    catch (e: IOException) {
    }
  }

  // Log messages are kept encrypted and decoded on first use.
  private companion object {
    /**
     * Cycled every 7 characters by unpackStrings.
     */
    private val UNPACK_PAD = intArrayOf(123, 127, 51, 116, 72, 77, 48)

    /**
     * 256 entries, indexed by the low byte of a table entry's first character.
     */
    private val SHIFTS = intArrayOf(
      68, 49, 55, 171, 41, 162, 120, 108, 32, 79,
      48, 6, 163, 182, 14, 20, 184, 123, 53, 223,
      27, 183, 190, 150, 84, 117, 109, 34, 82, 61,
      161, 224, 160, 241, 196, 25, 148, 1, 145, 24,
      189, 115, 83, 215, 221, 191, 116, 89, 62, 180,
      38, 106, 81, 243, 47, 7, 8, 112, 167, 230,
      251, 142, 56, 193, 177, 187, 54, 29, 175, 19,
      51, 5, 36, 236, 185, 40, 225, 181, 111, 176,
      233, 198, 172, 50, 208, 45, 210, 113, 23, 136,
      60, 28, 204, 121, 67, 87, 244, 226, 124, 138,
      211, 146, 46, 200, 95, 227, 10, 202, 238, 139,
      69, 122, 209, 17, 247, 22, 203, 246, 66, 75,
      143, 30, 63, 85, 99, 43, 217, 252, 11, 102,
      194, 213, 42, 216, 219, 97, 110, 141, 134, 179,
      72, 228, 71, 119, 169, 101, 78, 195, 91, 70,
      105, 74, 218, 152, 222, 98, 88, 235, 4, 118,
      234, 240, 18, 248, 239, 151, 73, 128, 201, 103,
      154, 125, 57, 220, 64, 16, 188, 237, 165, 2,
      137, 77, 212, 33, 52, 126, 104, 131, 173, 107,
      26, 158, 207, 149, 242, 12, 94, 21, 140, 157,
      127, 130, 44, 206, 59, 186, 170, 39, 156, 205,
      229, 153, 65, 9, 155, 100, 35, 80, 250, 147,
      214, 132, 197, 178, 232, 255, 199, 90, 253, 166,
      31, 245, 159, 15, 96, 129, 86, 168, 0, 135,
      174, 164, 192, 76, 58, 37, 13, 144, 93, 249,
      114, 231, 3, 92, 133, 254
    )

    /**
     * Both arrays have 17 slots; decodedStrings caches each decoded entry under the same slot.
     */
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val table = arrayOfNulls<String>(17)
      val count = unpackStrings("", 7, 102, table, 0)
      unpackStrings("", 8, 117, table, count)
      encryptedStrings = table
      decodedStrings = arrayOfNulls(17)
    }

    // Each chunk is prefixed by its length, except the first one whose length is given.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the chunk key combined with the pad entry at j % 7.
          chars[j] = (chars[j].code xor (key xor UNPACK_PAD[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= data.length) return count
        // The next chunk's length is a single character's code, so one chunk holds at most 65535
        // characters.
        length = data[pos].code
        pos++
      }
    }

    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is masked to 16 bits and has to fall within the 17 table entries.
      val slot = (index xor seed xor 0x6895) and 0xffff
      decodedStrings[slot]?.let { return it }

      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val keyBits = key xor seed
      // Both keys are wrapped into 0..255; for example a key byte of 10 with shift 20 gives -10,
      // which becomes 246.
      var evenKey = (keyBits and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((keyBits and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and mixes in the character just decoded, so
          // each key depends on earlier output of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }

      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
/**
 * File-level logger, used only for the debug messages above.
 */
private val LOG = com.intellij.openapi.diagnostic.Logger.getInstance(BackendDefaultCefResourceHandler::class.java)
