/*
 * Picks the ToolWindowExtractorMode that decides how each backend tool window is shown to clients.
 * getBackendToolWindowMode tries several sources in a fixed order: a registry override parsed by
 * getForcedMode, a view-model extractor, the extractor extension point, the tool window factory
 * type, and last the per-id table in getDefaultMode. The ids and registry keys compared in
 * getDefaultMode, isSafeToolWindow, getForcedMode and getSupportedToolWindowsList all come from
 * decodeString. decodeString reads a string table built once in init and caches each decoded entry
 * in decodedStrings.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {

  /**
   * Raw table entries filled by init, 25 slots; slot i pairs with slot i of decodedStrings.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache for decodeString; a slot stays null until that index is first requested.
   */
  private val decodedStrings: Array<String?>

  // Per-string offset selected by the first character of an encrypted entry
  private val charOffsets = intArrayOf(
    130, 47, 78, 119, 142, 105, 109, 32, 68, 234, 71, 211, 219, 30, 212, 110,
    3, 95, 134, 146, 235, 173, 21, 223, 94, 46, 242, 236, 81, 218, 82, 33,
    0, 214, 126, 249, 131, 230, 192, 140, 87, 44, 6, 111, 143, 187, 106, 233,
    129, 122, 237, 251, 180, 208, 216, 7, 2, 151, 55, 247, 89, 199, 229, 5,
    51, 191, 137, 22, 24, 56, 201, 117, 181, 53, 75, 74, 31, 243, 160, 66,
    27, 41, 92, 196, 25, 194, 176, 139, 69, 182, 254, 86, 85, 175, 141, 76,
    227, 121, 240, 145, 179, 39, 205, 45, 29, 195, 52, 221, 226, 18, 148, 123,
    157, 133, 20, 115, 231, 93, 184, 114, 135, 209, 11, 159, 19, 224, 213, 13,
    149, 104, 58, 222, 154, 217, 245, 48, 186, 88, 23, 248, 67, 9, 57, 28,
    188, 166, 12, 107, 207, 250, 108, 183, 97, 59, 193, 91, 168, 118, 1, 43,
    156, 4, 152, 150, 99, 34, 177, 255, 14, 198, 200, 60, 138, 100, 190, 80,
    113, 132, 79, 185, 158, 102, 38, 136, 35, 178, 101, 17, 70, 62, 10, 72,
    98, 252, 65, 246, 112, 169, 204, 64, 147, 220, 103, 128, 155, 40, 16, 36,
    161, 163, 241, 172, 174, 120, 125, 96, 171, 162, 84, 238, 215, 239, 26, 253,
    225, 8, 153, 73, 61, 50, 167, 232, 206, 189, 127, 116, 63, 77, 210, 228,
    244, 144, 90, 37, 54, 49, 202, 42, 124, 170, 15, 165, 164, 83, 197, 203
  )

  init {
    // Unpacks the length-prefixed chunks of both blobs into the string table
    val strings = arrayOfNulls<String>(25)
    var index = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 7
    // Starts at -1 because each pass increments position before reading, so the first chunk is
    // read from index 0.
    var position = -1
    var key = 96
    var secondBlob = false
    while (true) {
      position++
      val chars = blob.substring(position, position + chunkLength).toCharArray()
      for (j in chars.indices) {
        // The mask cycles with the character's position modulo 7 and is combined with key, so each
        // blob has its own XOR pattern.
        val mask = when (j % 7) {
          0 -> 102
          1 -> 42
          2 -> 54
          3 -> 17
          4 -> 1
          5 -> 95
          else -> 15
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      strings[index++] = String(chars).intern()
      position += chunkLength
      // When data remains, the character at position gives the next chunk's length, and the
      // position++ at the top of the loop skips that length character.
      if (position < length) {
        chunkLength = blob[position].code
        continue
      }
      // Only two blobs are read: the first pass switches to the second blob with a new key and
      // first chunk length, and the end of the second blob breaks the loop.
      if (secondBlob) break
      blob = ""
      length = blob.length
      chunkLength = '1'.code
      position = -1
      key = 10
      secondBlob = true
    }
    encryptedStrings = strings
    decodedStrings = arrayOfNulls(25)
  }

  /**
   * A null id gives DISABLE. Inside run, each labeled return ends the search, so the first source
   * that yields a mode wins.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    if (id == null) return ToolWindowExtractorMode.DISABLE
    val mode = run {
      getForcedMode(id)?.let { return@run it }
      findViewModelExtractor(id, session)?.let { return@run it.mode }
      ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.let { return@run it.mode }
      when (findToolWindowFactory(id)) {
        is ViewModelToolWindowFactory -> ToolWindowExtractorMode.PER_CLIENT
        else -> getDefaultMode(id, session)
      }
    }
    // Only a controller session turns an unsupported mode into DISABLE; other sessions get the
    // mode unchanged, including UNSUPPORTED.
    return if (session.isController && mode.isUnsupported) ToolWindowExtractorMode.DISABLE else mode
  }

  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // key.toInt() keeps only the low 32 bits of this Long before it is passed to decodeString.
    val key = 80428550875749L
    
    // These exact matches are checked before the session is looked at, so they apply to every kind
    // of session.
    when (id) {
      decodeString(993248460 + (-22547).toChar().code, 993248460 + 25617, key.toInt()) -> return ToolWindowExtractorMode.MIRROR
      decodeString(993248460 + (-22546).toChar().code, 993248460 + 28585, key.toInt()) -> return ToolWindowExtractorMode.MIRROR
      decodeString(993248460 + (-22545).toChar().code, -993248460 + -(-22609).toChar().code, key.toInt()) -> return ToolWindowExtractorMode.MIRROR
      decodeString(993248460 + (-22544).toChar().code, -993248460 - 20879, key.toInt()) -> return ToolWindowExtractorMode.MIRROR
      decodeString(993248460 + (-22543).toChar().code, -993248460 + -(-22227).toChar().code, key.toInt()) -> return ToolWindowExtractorMode.FALLBACK
      decodeString(993248460 + (-22542).toChar().code, 993248460 + 25439, key.toInt()) -> return ToolWindowExtractorMode.DISABLE
    }

    val appSession = session.appSession
    // A non-controller app session gets a mode only for the ids listed below, and UNSUPPORTED for
    // any other id.
    if (!appSession.isController) {
      return when {
        id == decodeString(993248460 + (-22550).toChar().code, 993248460 + 24223, key.toInt()) &&
        Registry.`is`(decodeString(993248460 + (-22549).toChar().code, -993248460 + -(-28637).toChar().code, key.toInt())) -> ToolWindowExtractorMode.MIRROR
        id == decodeString(993248460 + (-22564).toChar().code, -993248460 + -(-18813).toChar().code, key.toInt()) -> ToolWindowExtractorMode.MIRROR
        id == decodeString(993248460 + (-22563).toChar().code, 993248460 + (-30626).toChar().code, key.toInt()) -> ToolWindowExtractorMode.PER_CLIENT
        id == decodeString(993248460 + (-22562).toChar().code, 993248460 + 23131, key.toInt()) -> ToolWindowExtractorMode.PER_CLIENT
        else -> ToolWindowExtractorMode.UNSUPPORTED
      }
    }

    // In a controller app session, registry flags and the debugger host choose the mode for a few
    // ids. Every other id falls through to PROJECTOR_STEALING.
    return when {
      id == decodeString(993248460 + (-22541).toChar().code, 993248460 + 15734, key.toInt()) -> when {
        Registry.`is`(decodeString(993248460 + (-22556).toChar().code, 993248460 + (-32347).toChar().code, key.toInt())) -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
        else -> ToolWindowExtractorMode.PER_CLIENT
      }
      id == decodeString(993248460 + (-22555).toChar().code, 993248460 + 23809, key.toInt()) &&
      !Registry.`is`(decodeString(993248460 + (-22554).toChar().code, -993248460 - 22632, key.toInt())) -> ToolWindowExtractorMode.MIRROR
      id == decodeString(993248460 + (-22553).toChar().code, -993248460 + -(-26844).toChar().code, key.toInt()) &&
      !BackendDebuggerHost.useLuxDebugger(appSession) -> ToolWindowExtractorMode.FALLBACK
      id == decodeString(993248460 + (-22552).toChar().code, -993248460 + -(-24527).toChar().code, key.toInt()) -> when {
        Registry.`is`(decodeString(993248460 + (-22551).toChar().code, -993248460 - 26663, key.toInt())) -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
        else -> ToolWindowExtractorMode.FALLBACK
      }
      else -> ToolWindowExtractorMode.PROJECTOR_STEALING
    }
  }

  fun isSafeToolWindow(id: String): Boolean {
    val key = 88535497995987L
    
    return when (id) {
      // Only these two ids return true.
      decodeString(-957859560 - -14087, -957859560 - -6276, key.toInt()) -> true
      decodeString(-957859560 - -14082, 957859560 - 9635, key.toInt()) -> true
      else -> false
    }
  }

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 47962262859584L
    
    val registryString = Registry.stringValue(decodeString(363063900 - 212, -363063900 - -19783, key.toInt()))
    // An empty registry value means there is no override, and the chain in
    // getBackendToolWindowMode goes on.
    if (registryString.isEmpty()) return null

    // The value is parsed as semicolon-separated id=MODE pairs. For example, "A = MIRROR;B" gives
    // MIRROR for id "A", and "B" is skipped because it has no '='. With limit 2, any further '='
    // stays in the mode part.
    for (pair in registryString.split(';')) {
      val idAndModePair = pair.split('=', limit = 2)
      if (idAndModePair.size != 2) continue

      val idPart = idAndModePair[0].trim()
      val mode = idAndModePair[1].trim()

      if (id == idPart) {
        // An unknown mode name is logged, and the loop goes on to later pairs, so a later valid
        // entry for the same id can still win.
        try {
          return ToolWindowExtractorMode.valueOf(mode)
        } catch (e: IllegalArgumentException) {
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
        }
      }
    }

    return null
  }

  fun getSupportedToolWindowsList(): String {
    val key = 17795229156075L
    
    return when {
      // The bundle message key depends only on the platform: CLion and AppCode share one message,
      // and all others get the second.
      PlatformUtils.isCLion() || PlatformUtils.isAppCode() -> SplitBackendBundle.message(decodeString(1179630000 + 19057, 1179630000 + (-14890).toChar().code, key.toInt()))
      else -> SplitBackendBundle.message(decodeString(1179630000 + 19070, -1179630000 + -(-24302).toChar().code, key.toInt()))
    }
  }

  // Decodes the string table entry selected by the arguments and caches the result
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    // The masked index must fall inside the 25-slot table, or the array access throws.
    val index = (id xor key xor 0x6dd) and 0xffff
    // Decoding runs only once per index; later calls return the cached string.
    if (decodedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the entry's first character selects the offset from charOffsets.
      val offset = charOffsets[chars[0].code and 0xff]
      val combined = seed xor key
      // The low byte of seed xor key, minus the offset, is wrapped into 0..255. For example, a low
      // byte of 10 and an offset of 30 give -20, then 236.
      var evenKey = (combined and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each character is decoded, its key
      // is rotated right by 3 within 8 bits and XORed with that character. A key of 1 becomes 32
      // before the XOR, so each output character depends on the earlier characters of the same
      // parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interning makes repeated lookups return the same String instance as equal string
      // constants.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

}
