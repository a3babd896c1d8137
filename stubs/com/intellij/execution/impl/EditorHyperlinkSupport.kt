// Stand-in for the host's hyperlink support of consoles: the text of a document's line.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

object EditorHyperlinkSupport {
  fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
    val end = document.getLineEndOffset(lineNumber)
    val withEol = includeEol && end < document.charsSequence.length
    return document.charsSequence.substring(document.getLineStartOffset(lineNumber), if (withEol) end + 1 else end)
  }
}
