/*
 * Decides which Swing components inside a Lux-hosted window are handed over as backend controls,
 * then binds them. `accept` runs first as a filter: it claims a component and skips its subtree,
 * or declines it. `bind` then converts the claimed component to a Be model tied to a lifetime and
 * stops local editor painting for that same lifetime. It returns the model together with the
 * component that hosts it. The companion unpacks a table of encoded log messages when the class
 * loads and decodes each message the first time it is used.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

internal class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

  /**
   * Branches are tried in order and the first match wins. A component that passes the first check
   * is therefore accepted even if the console or editor checks below would reject it.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior = when {
    RemoteTransferUIManager.isWellBeControlizable(component) -> AcceptBehavior.ACCEPT_SKIP_SUBTREE
    component is ConsoleViewImpl && component.shouldAcceptComponent() -> AcceptBehavior.ACCEPT_SKIP_SUBTREE
    component is EditorComponentImpl && component.shouldAcceptEditor(adapter) -> AcceptBehavior.ACCEPT_SKIP_SUBTREE
    component is JBCefBrowser.MyPanel -> AcceptBehavior.ACCEPT_SKIP_SUBTREE
    else -> AcceptBehavior.DO_NOT_ACCEPT
  }

  /**
   * Returns null and logs an error when the adapter has no session. Otherwise the conversion and
   * the painting suppression share the given lifetime, so painting comes back on when that
   * lifetime ends.
   */
  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo? {
    val session = adapter.session ?: run {
      // The message text is read from the encoded table, and the adapter is appended to it.
      logger.error(decryptString(409855890 + 27605, -409855890 - 19907, 69583175034359L.toInt()) + adapter)
      return null
    }
    val be = component.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.LUX), lifetime = lifetime)
    component.suppressPainting(lifetime)
    return BindingInfo(LxLocalBeControl(be), component.getHostComponent())
  }

  /**
   * Because `when` takes the first matching branch, the `LanguageConsoleImpl` case must come
   * before `ConsoleViewImpl` so that both of its editors are suppressed. JCEF panels need no
   * change. Any other component only gets a warning, and only when it is not painted quickly.
   */
  private fun JComponent.suppressPainting(lifetime: Lifetime) {
    when (this) {
      is EditorComponentImpl -> editor.suppressEditorPainting(lifetime)
      is LanguageConsoleImpl -> {
        (editor as EditorImpl).suppressEditorPainting(lifetime)
        (consoleEditor as EditorImpl).suppressEditorPainting(lifetime)
      }
      is ConsoleViewImpl -> (editor as EditorImpl).suppressEditorPainting(lifetime)
      is JBCefBrowser.MyPanel -> Unit
      else -> if (!RemoteTransferUIManager.isPaintedQuickly(this)) logger.warn(
        decryptString(1790022990 - (-9654).toChar().code, 1790022990 - (-11798).toChar().code, 6465715752344L.toInt()) + this)
    }
  }

  private fun EditorImpl.suppressEditorPainting(lifetime: Lifetime) {
    // Painting is switched off now and switched back on when the lifetime terminates, and this
    // happens only while the lifetime is still alive.
    lifetime.bracketIfAlive({ suppressPainting(true) }, { suppressPainting(false) })
  }

  /**
   * For an editor, the host is its scroll pane rather than the bare content component.
   */
  private fun JComponent.getHostComponent(): JComponent = when (this) {
    is EditorComponentImpl -> editor.scrollPane
    else -> this
  }

  private fun JComponent.shouldAcceptComponent(): Boolean = !RemoteTransferUIManager.isBeControlizationForbiddenInLux(this)

  /**
   * Rejects an editor when any of these holds: it is forbidden, it is a diff editor, or its window
   * is flagged as the settings host. The flag must be exactly `true`; a missing property or a
   * window without a root pane passes. It is also rejected when its window is modal or owned by a
   * modal window, or when it sits inside a scroll pane.
   */
  private fun EditorComponentImpl.shouldAcceptEditor(adapter: LuxComponentAdapter): Boolean {
    val editor = editor
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) return false
    if (editor.editorKind == EditorKind.DIFF) return false
    if ((adapter.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) return false
    if (adapter.window.isWindowOrItsAncestorModal()) return false
    if (editor.component.isInsideScrollPane()) return false
    return true
  }

  /**
   * Walks the parent chain up to the root and reports whether any element on it is a
   * `JScrollPane`.
   */
  private fun Component.isInsideScrollPane(): Boolean =
    TreeTraverse.pathToRoot(this) { it.parent }.firstOrNull { it is JScrollPane } != null

  /**
   * Recurses through owners. For example, a non-modal frame owned by a modal dialog yields true,
   * while an unowned window that is not a modal dialog yields false.
   */
  private fun Window.isWindowOrItsAncestorModal(): Boolean = when {
    this is Dialog && isModal -> true
    else -> owner?.let { it.isWindowOrItsAncestorModal() } ?: false
  }

  companion object {
    /**
     * Per-position keys, cycled by index modulo 7 in `decodeChunk`.
     */
    private val CHUNK_XOR_KEYS = intArrayOf(67, 77, 80, 91, 8, 77, 84)

    /**
     * A 256-entry table, indexed by the low byte of the first character of an encoded string.
     */
    private val STRING_XOR_SHIFTS = intArrayOf(
      229, 169, 32, 61, 214, 174, 204, 253, 24, 255,
      31, 211, 60, 79, 54, 223, 99, 168, 250, 140,
      161, 233, 108, 245, 184, 69, 237, 86, 137, 58,
      244, 43, 44, 173, 13, 238, 222, 220, 194, 68,
      70, 78, 33, 39, 21, 106, 4, 104, 247, 26,
      146, 96, 30, 49, 81, 193, 105, 144, 186, 224,
      92, 160, 170, 135, 80, 155, 228, 203, 34, 102,
      165, 1, 157, 208, 124, 6, 242, 180, 195, 9,
      88, 67, 190, 7, 51, 46, 209, 240, 136, 93,
      107, 189, 249, 143, 29, 201, 52, 145, 181, 150,
      84, 11, 139, 35, 210, 216, 192, 40, 25, 142,
      218, 101, 82, 41, 73, 97, 0, 191, 227, 199,
      234, 206, 103, 17, 221, 217, 59, 163, 156, 38,
      63, 162, 159, 149, 118, 71, 185, 110, 176, 12,
      179, 14, 167, 205, 241, 197, 47, 129, 117, 126,
      53, 148, 72, 230, 187, 121, 243, 95, 123, 90,
      94, 85, 134, 119, 153, 133, 175, 111, 158, 22,
      50, 66, 151, 232, 246, 27, 152, 100, 177, 77,
      212, 141, 15, 252, 166, 20, 65, 45, 196, 74,
      19, 113, 2, 127, 183, 207, 10, 91, 23, 120,
      239, 138, 75, 182, 188, 28, 128, 62, 248, 8,
      154, 87, 171, 42, 131, 48, 164, 36, 147, 200,
      132, 56, 98, 3, 122, 83, 213, 57, 178, 202,
      5, 109, 114, 235, 198, 172, 215, 37, 89, 225,
      115, 236, 125, 226, 219, 18, 112, 16, 251, 76,
      116, 64, 254, 231, 130, 55
    )

    /**
     * Has 15 slots, which the `init` block fills in order.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(15)

    init {
      // Unpacks the length-prefixed chunks of both data parts into the encrypted string table
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 14
      var position = -1
      var chunkKey = 17
      var lastPart = false
      while (true) {
        // Steps past the length character. Starting at -1 means the first chunk begins at offset
        // 0.
        position++
        encryptedStrings[count++] = decodeChunk(data.substring(position, position + chunkLength), chunkKey)
        position += chunkLength
        if (position < dataLength) {
          // The character that follows a chunk gives the length of the next chunk.
          chunkLength = data[position].code
          continue
        }
        // Once the second part is used up, unpacking stops; otherwise it switches to the second
        // part with its own first length and key.
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        position = -1
        chunkKey = 38
        lastPart = true
      }
    }

    /**
     * A lazily filled cache that runs parallel to `encryptedStrings`.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(15)

    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    /**
     * The do-while touches index 0 before testing the size, so the chunk must not be empty.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor CHUNK_XOR_KEYS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decrypts an entry of the encrypted string table once and caches the result
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // Keeps the low 16 bits, and the result must fall in 0..14. For example, if selector xor key
      // equals 0x7699, the index is 0x000E, which is 14.
      val index = (selector xor key xor 0x7697) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = STRING_XOR_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Takes the low byte of seed xor key minus the shift, wrapped into 0..255. For example, 16
        // − 32 = −16 becomes 240.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Uses the second byte of the same mixed value, wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate key streams. After each character is decoded, its
        // stream key is rotated right by 3 within 8 bits and XORed with that decoded character.
        // For example, 0x01 rotates to 0x20 before the XOR. Each character therefore depends on
        // all earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
