/*
 * Converts a NewItemSimplePopupPanel into a BeControl model. It walks the panel's Swing tree depth
 * first, converts each component with toBeModel, and picks the first text box and the first tree
 * grid among the results. It then wires Enter, Up, Down and double click so they select lines or
 * call the panel's applyAction. It returns a two-row grid, or a single control when the tree has
 * at most one top-level item. The companion object supplies the fallback label's text:
 * encodedStrings is filled once when the companion initialises, and decodeString decodes a slot on
 * first request and caches it in decodedStrings.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Only children that are JComponent are followed, so any other child and everything beneath it
    // is left out of the traversal.
    val components = TreeTraverse.descendantsDfs(component) {
      it.components.mapNotNull { comp -> comp as? JComponent }.asSequence()
    }

    // Converts every Swing descendant of the panel and collects the resulting models (evaluated lazily on each use).
    val allDescendants = components
      .map { it.toBeModel(trackOptions, lifetime).descendants() }
      .flatten()

    // firstOrNull takes the first match in depth-first order and gives null when the panel has no
    // text box.
    val searchTextField = allDescendants.filterIsInstance<BeTextBox>().firstOrNull()
    searchTextField?.validationStyle?.set(ValidationStyle.InnerBorder)
    val placesTree = allDescendants.filterIsInstance<BeTreeGrid>().firstOrNull()

    // Enter in the text box triggers the panel's apply action.
    val handledSearchTextField = searchTextField
      ?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) { component.applyAction.consume(null) }

    // The tree gets its own row only when it has more than one top-level item.
    if (placesTree != null && placesTree.fakeRoot.children.size > 1) {
      // When the tree has several top-level items but there is no text box, the tree is returned
      // alone, with no autoscroll, shortcuts or double click.
      if (handledSearchTextField == null) return placesTree
      // Keeps the line selected by the Up and Down handlers below scrolled into view.
      placesTree.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
      // The lines are listed once here, so both key handlers index the same list in descendant
      // order.
      val placesTreeLines = placesTree.descendantsOfType(BeTreeGridLine::class.java).toList()
      // Up and Down in the text box move the tree selection, wrapping around at the ends.
      handledSearchTextField.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
        // indexOfFirst gives -1 when no line is selected, and then the key does nothing. With 3
        // lines and index 0 selected, Up clears index 0 and selects index 2.
        val currentIndex = placesTreeLines.indexOfFirst { it.isSelected.value }
        if (currentIndex >= 0) {
          placesTreeLines[currentIndex].isSelected.value = false
          placesTreeLines[if (currentIndex == 0) placesTreeLines.size - 1 else currentIndex - 1].isSelected.value = true
        }
      }.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
        // With 3 lines and index 2 selected, Down clears index 2 and selects index 0.
        val currentIndex = placesTreeLines.indexOfFirst { it.isSelected.value }
        if (currentIndex >= 0) {
          placesTreeLines[currentIndex].isSelected.value = false
          placesTreeLines[if (currentIndex == placesTreeLines.size - 1) 0 else currentIndex + 1].isSelected.value = true
        }
      }
      // Double-clicking the tree runs the same applyAction as Enter in the text box.
      val treeGridWithDoubleClick = placesTree.withDoubleClick(lifetime) {
        component.applyAction.consume(null)
      }

      // The text box takes the first row and the tree the second.
      return verticalGrid {
        row { handledSearchTextField }
        row { treeGridWithDoubleClick }
      }
    }

    // Otherwise only the text box is shown, or a label when there is none.
    return handledSearchTextField ?: label(SplitBackendBundle.message(decodeString(446603534, 446625862, -446619726)))
  }

  companion object {
    /**
     * Each char of a chunk is XORed with the chunk key XOR the entry at its position modulo 7.
     */
    private val CHUNK_KEYS = intArrayOf(36, 23, 65, 82, 124, 93, 59)

    /**
     * Indexed by a value masked to 0..255, so every index the lookup can produce falls inside the
     * table.
     */
    private val DECODE_TABLE = intArrayOf(
      97, 81, 242, 185, 89, 87, 221, 243, 133, 241,
      109, 1, 102, 83, 137, 211, 253, 62, 210, 113,
      94, 39, 170, 13, 111, 19, 64, 214, 8, 22,
      229, 70, 121, 179, 93, 207, 233, 178, 167, 127,
      67, 196, 165, 239, 73, 199, 53, 88, 107, 44,
      49, 65, 255, 15, 166, 216, 125, 248, 142, 151,
      156, 150, 72, 209, 172, 161, 235, 206, 100, 141,
      60, 164, 246, 79, 251, 56, 217, 77, 247, 222,
      249, 59, 14, 78, 24, 194, 4, 193, 140, 219,
      145, 226, 31, 122, 54, 155, 128, 50, 95, 16,
      17, 238, 195, 191, 71, 223, 20, 187, 23, 82,
      162, 99, 124, 75, 45, 106, 37, 218, 116, 76,
      123, 42, 63, 91, 130, 184, 41, 181, 186, 183,
      46, 152, 120, 173, 66, 131, 47, 189, 230, 135,
      103, 30, 48, 232, 115, 250, 148, 61, 29, 202,
      9, 38, 12, 5, 11, 105, 27, 90, 174, 236,
      203, 180, 86, 144, 153, 18, 129, 92, 171, 3,
      85, 225, 245, 33, 237, 228, 35, 10, 114, 154,
      112, 126, 0, 21, 215, 190, 157, 198, 146, 36,
      169, 26, 28, 69, 254, 117, 252, 96, 108, 57,
      119, 159, 98, 208, 163, 134, 80, 7, 32, 201,
      139, 158, 224, 244, 68, 176, 192, 182, 175, 220,
      197, 177, 51, 52, 104, 138, 84, 143, 25, 212,
      240, 55, 205, 2, 6, 227, 74, 160, 213, 204,
      147, 118, 200, 101, 110, 43, 58, 136, 231, 188,
      132, 40, 168, 234, 149, 34
    )

    // Strings are kept encoded and decoded on first use.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * One cache slot per entry of encodedStrings, and both arrays hold 11 slots.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(11)
      // The second call starts writing at the count returned by the first, so the two calls fill
      // consecutive slots.
      val count = unpackChunks("", 9, 4, strings, 0)
      unpackChunks("", 2, 41, strings, count)
      return strings
    }

    // Each chunk is followed by a char holding the length of the next one.
    private fun unpackChunks(packed: String, firstLength: Int, key: Int, target: Array<String?>, offset: Int): Int {
      var count = offset
      var length = firstLength
      var start = 0
      while (true) {
        // Each pass cuts one chunk at start and decodes it char by char.
        val chars = packed.substring(start, start + length).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        target[count++] = String(chars).intern()
        val end = start + length
        // Stops when the chunk reaches the end of the packed string. Otherwise the char after the
        // chunk holds the next length, and the next chunk begins just past it.
        if (end >= packed.length) return count
        length = packed[end].code
        start = end + 1
      }
    }

    private fun decodeString(seed: Int, key: Int, salt: Int): String {
      // Keeps only the low 16 bits, and the result must land in 0..10 to address the 11 slots.
      val index = (seed xor salt xor 0xffffbeb8.toInt()) and 0xffff
      // The first request for an index decodes and stores the string, and later requests return
      // the cached one.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = DECODE_TABLE[chars[0].code and 0xff]
        val mixed = key xor salt
        // Even and odd positions use separate keys, taken from the low and high bytes of key XOR
        // salt minus the shift and wrapped into 0..255. For example, a low byte of 10 with a shift
        // of 20 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the char just decoded, so
            // each key depends on the previous decoded char of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
