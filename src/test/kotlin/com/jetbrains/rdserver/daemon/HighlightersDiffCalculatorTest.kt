/*
 * Checks calculateDiff over two highlighter iterators. It returns a pair: the old highlighters
 * with no match on the new side, and the new ones with no match on the old side. Highlighters
 * equal in range and key are skipped. Another test shows that the iterator yields highlighters
 * ordered by start offset.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.daemon.syntax.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  /**
   * Each test highlighter carries exactly one text attributes key, made from the given name.
   */
  private fun highlighter(start: Int, end: Int, key: String) = RangeHighlighter(start, end).also {
    it.textAttributesKeys = arrayOf(TextAttributesKey.createTextAttributesKey(key))
  }

  private fun diff(old: List<RangeHighlighter>, new: List<RangeHighlighter>) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))

  @Test
  fun `identical items are skipped, changed keys are reported on both sides`() {
    val same = highlighter(0, 5, "KEYWORD")
    val old = highlighter(10, 20, "STRING")
    val new = highlighter(10, 20, "NUMBER")
    // The matching KEYWORD highlighter is a separate instance yet still skipped, so matching is by
    // content, not identity. STRING and NUMBER share the range 10..20 but differ in key, so they
    // show up on both sides.
    assertEquals(listOf(old) to listOf(new), diff(listOf(old, same), listOf(highlighter(0, 5, "KEYWORD"), new)))
  }

  @Test
  fun `items on one side only`() {
    val onlyOld = highlighter(31, 33, "KEYWORD")
    val onlyNew = highlighter(40, 50, "NUMBER")
    val covering = highlighter(0, 30, "COMMENT")
    // covering (0..30) overlaps the shared 3..20 item but is still reported as new, and onlyOld
    // (31..33) is reported only as old.
    assertEquals(listOf(onlyOld) to listOf(covering, onlyNew),
                 diff(listOf(highlighter(3, 20, "STRING"), onlyOld), listOf(highlighter(3, 20, "STRING"), covering, onlyNew)))
  }

  @Test
  fun `the iterator lists highlighters by start`() {
    val first = highlighter(0, 1, "A")
    val second = highlighter(5, 6, "B")
    // Highlighters given out of order come back sorted by start, 0 before 5.
    assertEquals(listOf(first, second), RangeHighlighterIterator(listOf(second, first)).toList())
  }
}
