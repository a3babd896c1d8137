/*
 * Runs mod commands through the platform executor, but when the client behind the request is a
 * guest session and the command is not on the allow list, it runs an error command instead.
 * Interactive and batch execution use separate allow checks that recurse into composite commands.
 * System option updates are refused to guests on both paths. Conflict and options dialogs are
 * allowed in batch, but interactively only when a registry flag is on. The companion object fills
 * a string table at class load, and decodeString unpacks one entry on first use and caches it;
 * both the error message key and the registry key are taken from it.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {
  /**
   * Built once per executor and passed to the parent in place of any refused guest command, so the
   * guest gets an error result instead of the action.
   */
  private val commandIsNotAvailable = ModCommand.error(SplitBackendBundle.message(
    decodeString(-1783993770 - -(-9760).toChar().code, 1783993770 - (-147).toChar().code, 32527571280427L.toInt())))
  /**
   * A getter rather than a stored value, so the registry is read again on each check and a changed
   * flag applies without a new executor.
   */
  private val canShowDialog: Boolean get() = Registry.`is`(
    decodeString(1509926400 - (-6737).toChar().code, 1509926400 - (-19712).toChar().code, 27078258943566L.toInt()))

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    // A guest command that fails the check is replaced whole: a composite with one refused part
    // runs none of its parts.
    if (isGuest(editor) && !isAvailableForInteractive(command)) {
      return super.executeInteractively(context, commandIsNotAvailable, editor)
    }

    super.executeInteractively(context, command, editor)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    // Batch has no editor, so isGuest falls back to the current client id.
    if (isGuest() && !isAvailableForBatch(command)) {
      return super.executeInBatch(context, commandIsNotAvailable)
    }

    return super.executeInBatch(context, command)
  }

  private fun isGuest(editor: Editor? = null): Boolean {
    // The editor's owning client wins when there is one; with no editor, or no client id for it,
    // the thread's current ClientId is used.
    val clientId = editor?.let { ClientEditorManager.getClientId(editor) } ?: ClientId.current
    // Returns false when the client has no application session, so only sessions marked as guest
    // are restricted.
    return ClientSessionsManager.getAppSession(clientId)?.isGuest == true
  }

  private fun isAvailableForInteractive(command: ModCommand): Boolean {
    // Used as an expression with no else branch, so a new ModCommand subtype will not compile
    // until it gets a branch here. For composites, an empty list passes. A list holding
    // ModNavigate and ModUpdateSystemOptions fails because of the second entry.
    return when(command) {
      is ModNothing -> true
      is ModUpdateSystemOptions -> false
      is ModStartRename -> true
      is ModUpdateFileText -> true
      is ModNavigate -> true
      is ModCreateFile -> true
      is ModDeleteFile -> true
      is ModChooseAction -> true
      is ModMoveFile -> true
      is ModHighlight -> true
      is ModUpdateReferences -> true
      is ModDisplayMessage -> true
      is ModShowConflicts -> canShowDialog
      is ModOpenUrl -> true
      is ModEditOptions -> canShowDialog
      is ModCopyToClipboard -> true
      is ModStartTemplate -> true
      is ModCompositeCommand -> command.commands().all { isAvailableForInteractive(it) }
    }
  }

  private fun isAvailableForBatch(command: ModCommand): Boolean {
    // Differs from the interactive check only in allowing ModShowConflicts and ModEditOptions
    // whatever the registry says.
    return when(command) {
      is ModNothing -> true
      is ModUpdateSystemOptions -> false
      is ModStartRename -> true
      is ModUpdateFileText -> true
      is ModNavigate -> true
      is ModCreateFile -> true
      is ModDeleteFile -> true
      is ModChooseAction -> true
      is ModMoveFile -> true
      is ModHighlight -> true
      is ModUpdateReferences -> true
      is ModDisplayMessage -> true
      is ModShowConflicts -> true
      is ModOpenUrl -> true
      is ModEditOptions -> true
      is ModCopyToClipboard -> true
      is ModStartTemplate -> true
      is ModCompositeCommand -> command.commands().all { isAvailableForBatch(it) }
    }
  }

  companion object {
    // XOR keys applied by character position while unpacking the string table
    private val chunkKeys = intArrayOf(46, 26, 27, 111, 109, 102, 110)

    // substitution table selected by the first character of an encoded string
    private val keyShifts = intArrayOf(
      174, 81, 42, 2, 146, 170, 10, 201, 251, 184,
      180, 77, 246, 196, 155, 22, 154, 161, 126, 71,
      220, 153, 205, 86, 90, 171, 230, 141, 225, 252,
      45, 51, 120, 129, 139, 237, 58, 135, 46, 199,
      195, 41, 167, 63, 197, 181, 82, 236, 72, 218,
      152, 60, 20, 222, 38, 217, 102, 116, 68, 106,
      175, 28, 163, 185, 122, 110, 202, 145, 224, 179,
      165, 73, 143, 200, 128, 178, 138, 206, 69, 208,
      98, 84, 79, 227, 130, 80, 177, 210, 244, 193,
      221, 118, 113, 50, 204, 207, 16, 31, 115, 18,
      238, 209, 87, 5, 157, 114, 14, 88, 140, 76,
      108, 250, 7, 159, 4, 6, 123, 56, 168, 62,
      117, 137, 231, 219, 255, 55, 1, 53, 151, 214,
      75, 59, 107, 57, 212, 158, 64, 247, 241, 47,
      232, 27, 127, 150, 223, 52, 17, 30, 112, 243,
      13, 95, 12, 11, 183, 125, 67, 83, 229, 253,
      245, 26, 211, 9, 234, 239, 131, 213, 192, 147,
      136, 48, 74, 186, 188, 36, 166, 70, 194, 35,
      96, 24, 235, 85, 134, 173, 39, 23, 32, 0,
      15, 33, 61, 19, 8, 228, 104, 182, 176, 132,
      43, 148, 242, 105, 215, 226, 25, 190, 21, 156,
      169, 119, 91, 93, 100, 172, 54, 203, 124, 89,
      97, 3, 198, 66, 149, 37, 34, 111, 233, 240,
      109, 187, 101, 142, 44, 164, 249, 99, 160, 133,
      121, 248, 191, 216, 162, 94, 103, 65, 49, 29,
      92, 40, 78, 254, 189, 144)

    /**
     * Packed entries, filled once in init and read by index in decodeString.
     */
    private val stringTable: Array<String?>
    /**
     * Decoded strings, kept in the same slots as stringTable so each entry is unpacked at most
     * once.
     */
    private val stringCache: Array<String?>

    init {
      val table = arrayOfNulls<String>(11)
      // Shared across both readSegment calls, so the second segment's entries follow the first
      // segment's.
      var count = 0

      // each segment is a sequence of length-prefixed chunks masked with the segment's key
      fun readSegment(data: String, firstLength: Int, mask: Int) {
        // Only the first chunk's length comes from the argument; each later length is the
        // character right after the previous chunk.
        var length = firstLength
        // Starting at -1 lets the increment land on 0 the first time and step past the length
        // character after that.
        var position = -1
        while (true) {
          position++
          val chars = data.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // The mask is combined with a key that repeats every seven characters, chosen by the
            // character's place in its chunk.
            chars[j] = (chars[j].code xor (mask xor chunkKeys[j % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          position += length
          // Ends the segment once the next read position reaches or passes the end of the data.
          if (position >= data.length) break
          length = data[position].code
        }
      }

      readSegment("", 0x1a, 109)
      readSegment("", 0x13, 26)
      stringTable = table
      stringCache = arrayOfNulls(11)
    }

    // decodes an entry of the string table once and caches the result
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result has to be a slot from 0 to 10.
      val slot = (index xor key xor 0xffffa61d.toInt()) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        // The low byte of the entry's first character picks the shift.
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction can go negative and is wrapped back into 0..255. For example, a low byte of
        // 10 and a shift of 20 give -10, then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of seed xor key gives a separate key for characters at odd positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three and mixes in the character just decoded, so
            // each even-position key depends on every earlier even-position result.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls that map to this slot return the cached string without decoding again.
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }
  }
}
