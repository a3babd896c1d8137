/*
 * Routes CEF queries that arrive as RdCefQuery model objects to registered CefMessageRouterHandler
 * instances and turns their outcome into an RdCefQueryResponse. handleQuery offers a query to each
 * handler in list order until one accepts it. It then records that handler's callback in
 * pendingQueries and suspends until the callback completes. removeHandler and cancelPending cancel
 * recorded callbacks, which wakes the waiting handleQuery and makes it report the cancellation to
 * the handler. Debug text comes from decodeString, which builds strings from a table in the
 * companion and caches them.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Alternative message router reimplementation.
 */
class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {

  /**
   * Ordered handler list. Copy-on-write lets handleQuery iterate over a snapshot while addHandler
   * or removeHandler change the list from another thread.
   */
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  /**
   * Callbacks still being awaited, grouped by the handler that accepted them. Every read and write
   * is wrapped in synchronized on this map, because handleQuery, removeHandler and cancelPending
   * may run on different threads.
   */
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {

  }

  /**
   * The message lambda is only invoked when debug logging is enabled, so callers pay nothing to
   * build the text otherwise.
   */
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    // The Long is truncated to its low 32 bits and used as the key for every decodeString call in
    // this method.
    val key = 61404429644838L.toInt()
    if (LOG.isDebugEnabled) {
      LOG.debug("${decodeString(717739320 + (-3247).toChar().code, -717739320 + -(-19912).toChar().code, key)}${browser.identifier}" +
                "${decodeString(717739320 + (-3248).toChar().code, 717739320 + (-17564).toChar().code, key)}${query.queryId}" +
                "${decodeString(717739320 + (-3245).toChar().code, 717870390 - (-4079).toChar().code, key)}${messageProvider()}")
    }
  }

  /**
   * With first set, the handler goes to index 0 and is consulted before every other handler in
   * handleQuery; otherwise it is appended. The result is always true, and the same handler can be
   * added more than once.
   */
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    }
    else {
      handlers.add(handler)
    }

    return true
  }

  /**
   * Removes one occurrence. Only when something was actually removed are that handler's recorded
   * callbacks cancelled, which ends the handleQuery calls waiting on them.
   */
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val hasRemoved = handlers.remove(handler)

    if (hasRemoved) {
      synchronized(pendingQueries) {
        for (query in pendingQueries[handler]) {
          query.cancel(decodeString(1452779880 - (-23955).toChar().code, -1452779880 - -14840, 51486615190111L.toInt()))
        }
      }
    }

    return hasRemoved
  }

  /**
   * A null argument acts as a wildcard: a null handler matches every handler and a null browser
   * matches every browser, so passing two nulls cancels all recorded callbacks.
   */
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((pendingHandler, queries) in pendingQueries.entrySet()) {
        if (handler != null && handler != pendingHandler) continue

        for (query in queries) {
          if (browser != null && browser != query.browser) continue

          query.cancel(decodeString(1471916100 + 13394, 1471916100 - 8813, 103498649985079L.toInt()))
        }
      }
    }
  }

  /**
   * The first handler whose onQuery returns true owns the query, and later handlers are not
   * consulted. The result is one of: the value the callback completes with; failure code -1 with
   * the exception message after an OurCancellationException; or failure code -1 with a null
   * message when no handler accepts the query. A CancellationException is rethrown after the
   * handler is notified.
   */
  suspend fun handleQuery(
    browser: CefBrowser,
    query: RdCefQuery): RdCefQueryResponse {

    log(browser, query) {
      "${decodeString(1653579120 + 6254, 1653579120 + 20393, 118801436772722L.toInt())}${query.persistent}" +
      "${decodeString(1653579120 + 6249, 1653579120 + 18613, 118801436772722L.toInt())}${query.request}"
    }

    // Converted once, so onQuery and onQueryCanceled receive the same frame object.
    val frame = query.frame.fromModel()

    for (theHandler in handlers) {
      // A fresh callback for each attempt, so a callback from a handler that refused the query is
      // never recorded.
      val theCallback = CompletableCefQueryCallback(browser)

      if (theHandler.onQuery(browser, frame, query.queryId, query.request, query.persistent, theCallback)) {
        log(browser, query) {
          decodeString(819187500 + 19299, 819187500 + 26147, 134547621258789L.toInt()) + theHandler
        }

        synchronized(pendingQueries) {
          pendingQueries.putValue(theHandler, theCallback)
        }

        // Suspends until the accepting handler completes the callback or the callback is
        // cancelled.
        val response = try {
          theCallback.await()
        }
        catch (e: CancellationException) {
          theHandler.onQueryCanceled(browser, frame, query.queryId)

          log(browser, query) {
            decodeString(-789565680 + -(-20752).toChar().code, -789565680 - 13470, 68484043127945L.toInt())
          }

          throw e
        }
        catch (e: OurCancellationException) {
          theHandler.onQueryCanceled(browser, frame, query.queryId)

          log(browser, query) {
            decodeString(2118877620 + (-7574).toChar().code, -2118877620 + -(-17300).toChar().code, 118255510608054L.toInt()) + e.message
          }

          return RdCefQueryFailure(-1, e.message)
        }
        finally {
          synchronized(pendingQueries) {
            pendingQueries.remove(theHandler, theCallback)
          }
        }

        log(browser, query) {
          decodeString(1359064830 + 14745, -1359064830 - -5090, 122869065339936L.toInt()) + response
        }

        return response
      }
    }

    log(browser, query) {
      decodeString(844746150 - (-29744).toChar().code, -844746150 - -20136, 92053189360992L.toInt())
    }

    // Reached when the handler list is empty or every handler refused the query.
    return RdCefQueryFailure(-1, null)
  }

  companion object {
    // Encoded string table; entries are decoded on first use by decodeString
    private val encodedStrings: Array<String?>
    /**
     * Cache indexed like encodedStrings. Each slot is filled the first time decodeString asks for
     * it.
     */
    private val decodedStrings: Array<String?>

    /**
     * Both calls write into one 18-slot array; the second call starts at the slot count returned
     * by the first.
     */
    init {
      val strings = arrayOfNulls<String>(18)
      val count = unpackStrings("", 7, 18, strings, 0)
      unpackStrings("", 17, 116, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Splits a packed blob into length-prefixed chunks and unmasks each of them
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // Each chunk is XOR-masked with the mask combined with a key that cycles every seven
      // characters. The character after a chunk gives the next chunk's length, and the return
      // value is the next free slot.
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        // Position starts at -1 so the first increment lands on 0. For later chunks, the increment
        // steps past the length character.
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (mask xor chunkKey(j % 7))).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    /**
     * Only positions 0 to 6 are requested, because callers pass j % 7; position 6 takes the else
     * branch.
     */
    private fun chunkKey(position: Int): Int = when (position) {
      0 -> 85; 1 -> 111; 2 -> 65; 3 -> 37; 4 -> 24; 5 -> 109
      else -> 78
    }

    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits select the slot, and the result must fall within the 18 table
      // entries.
      val slot = (index xor key xor 0xffffbca7.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = shiftFor(chars[0].code and 0xff)
        val mixed = seed xor key
        // If the mixed low byte is 10 and the shift is 30, the result is -20, which wraps to 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key. After each character, that key
        // is rotated right by 3 within 8 bits and XORed with the newly produced character; for
        // example, 0x01 rotates to 0x20.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps the first character's low byte to an offset in 0..255. The value 255 is the only input
     * that reaches the else branch.
     */
    private fun shiftFor(code: Int): Int = when (code) {
      0 -> 223; 1 -> 249; 2 -> 116; 3 -> 118; 4 -> 33; 5 -> 72; 6 -> 191; 7 -> 50
      8 -> 203; 9 -> 209; 10 -> 122; 11 -> 227; 12 -> 16; 13 -> 34; 14 -> 65; 15 -> 98
      16 -> 224; 17 -> 17; 18 -> 219; 19 -> 81; 20 -> 189; 21 -> 92; 22 -> 125; 23 -> 163
      24 -> 202; 25 -> 87; 26 -> 10; 27 -> 30; 28 -> 56; 29 -> 133; 30 -> 24; 31 -> 220
      32 -> 71; 33 -> 228; 34 -> 167; 35 -> 214; 36 -> 85; 37 -> 130; 38 -> 164; 39 -> 174
      40 -> 102; 41 -> 187; 42 -> 82; 43 -> 135; 44 -> 91; 45 -> 192; 46 -> 200; 47 -> 114
      48 -> 70; 49 -> 93; 50 -> 77; 51 -> 142; 52 -> 211; 53 -> 4; 54 -> 166; 55 -> 106
      56 -> 230; 57 -> 119; 58 -> 144; 59 -> 177; 60 -> 22; 61 -> 139; 62 -> 19; 63 -> 255
      64 -> 147; 65 -> 39; 66 -> 52; 67 -> 182; 68 -> 181; 69 -> 251; 70 -> 18; 71 -> 197
      72 -> 226; 73 -> 254; 74 -> 9; 75 -> 218; 76 -> 190; 77 -> 175; 78 -> 236; 79 -> 176
      80 -> 100; 81 -> 32; 82 -> 31; 83 -> 104; 84 -> 62; 85 -> 222; 86 -> 162; 87 -> 143
      88 -> 25; 89 -> 232; 90 -> 80; 91 -> 103; 92 -> 8; 93 -> 170; 94 -> 160; 95 -> 95
      96 -> 101; 97 -> 36; 98 -> 168; 99 -> 2; 100 -> 57; 101 -> 235; 102 -> 150; 103 -> 76
      104 -> 26; 105 -> 105; 106 -> 196; 107 -> 198; 108 -> 215; 109 -> 108; 110 -> 107; 111 -> 7
      112 -> 165; 113 -> 49; 114 -> 172; 115 -> 161; 116 -> 74; 117 -> 69; 118 -> 58; 119 -> 53
      120 -> 0; 121 -> 113; 122 -> 45; 123 -> 38; 124 -> 243; 125 -> 156; 126 -> 246; 127 -> 3
      128 -> 188; 129 -> 21; 130 -> 127; 131 -> 55; 132 -> 233; 133 -> 48; 134 -> 146; 135 -> 154
      136 -> 131; 137 -> 115; 138 -> 83; 139 -> 193; 140 -> 242; 141 -> 180; 142 -> 145; 143 -> 111
      144 -> 141; 145 -> 178; 146 -> 204; 147 -> 252; 148 -> 124; 149 -> 13; 150 -> 158; 151 -> 159
      152 -> 128; 153 -> 199; 154 -> 148; 155 -> 234; 156 -> 241; 157 -> 1; 158 -> 179; 159 -> 195
      160 -> 42; 161 -> 225; 162 -> 35; 163 -> 123; 164 -> 207; 165 -> 183; 166 -> 41; 167 -> 136
      168 -> 54; 169 -> 79; 170 -> 46; 171 -> 149; 172 -> 238; 173 -> 247; 174 -> 51; 175 -> 231
      176 -> 67; 177 -> 250; 178 -> 240; 179 -> 213; 180 -> 94; 181 -> 99; 182 -> 110; 183 -> 73
      184 -> 185; 185 -> 112; 186 -> 152; 187 -> 12; 188 -> 217; 189 -> 138; 190 -> 155; 191 -> 5
      192 -> 84; 193 -> 109; 194 -> 75; 195 -> 66; 196 -> 96; 197 -> 60; 198 -> 248; 199 -> 117
      200 -> 28; 201 -> 237; 202 -> 120; 203 -> 208; 204 -> 244; 205 -> 212; 206 -> 184; 207 -> 201
      208 -> 14; 209 -> 88; 210 -> 186; 211 -> 132; 212 -> 137; 213 -> 47; 214 -> 239; 215 -> 86
      216 -> 23; 217 -> 194; 218 -> 11; 219 -> 64; 220 -> 29; 221 -> 169; 222 -> 78; 223 -> 90
      224 -> 40; 225 -> 134; 226 -> 89; 227 -> 59; 228 -> 15; 229 -> 6; 230 -> 97; 231 -> 253
      232 -> 140; 233 -> 245; 234 -> 63; 235 -> 221; 236 -> 68; 237 -> 171; 238 -> 153; 239 -> 210
      240 -> 44; 241 -> 205; 242 -> 43; 243 -> 37; 244 -> 206; 245 -> 61; 246 -> 151; 247 -> 173
      248 -> 27; 249 -> 121; 250 -> 216; 251 -> 129; 252 -> 20; 253 -> 229; 254 -> 126
      else -> 157
    }
  }

}

/**
 * A single file-level logger shared by every router instance.
 */
private val LOG: Logger = Logger.getInstance(BackendCefMessageRouter::class.java)
