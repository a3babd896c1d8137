// Stand-in for the host's text attributes and highlighter layers.
package com.intellij.openapi.editor.markup

import java.awt.Color

data class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, val fontType: Int)

object HighlighterLayer {
  const val SYNTAX = 1000
}
