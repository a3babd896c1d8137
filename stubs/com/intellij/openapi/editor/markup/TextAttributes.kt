// Stand-in for the host's text attributes and highlighter layers.
package com.intellij.openapi.editor.markup

class TextAttributes

object HighlighterLayer {
  const val SYNTAX = 1000
}
