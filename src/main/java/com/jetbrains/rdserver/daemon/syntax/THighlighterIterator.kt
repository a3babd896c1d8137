/*
 * Walks range highlighters sorted by start offset through a cursor index. The properties read the
 * highlighter under the cursor, so callers check atEnd before reading them.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/**
 * Walks highlighters in the order of their start offsets.
 */
interface THighlighterIterator<T> {
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey?>?

  fun atEnd(): Boolean
  fun advance()
  fun dispose()
}

class RangeHighlighterIterator(highlighters: Collection<RangeHighlighter>) : THighlighterIterator<RangeHighlighter> {
  /**
   * The sort is stable, so highlighters with equal starts keep the collection's order.
   */
  private val sorted = highlighters.sortedBy { it.startOffset }
  private var index = 0

  override val current: RangeHighlighter get() = sorted[index]
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey?>? get() = current.textAttributesKeys

  override fun atEnd(): Boolean = index >= sorted.size

  override fun advance() {
    index++
  }

  /**
   * Moves the cursor past the end, so atEnd is true afterwards.
   */
  override fun dispose() {
    index = sorted.size
  }
}
