// Stand-in for the host's range highlighter: a text range of an editor's markup.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.util.UserDataHolderBase;

public class RangeHighlighter extends UserDataHolderBase {
  private final int startOffset;
  private final int endOffset;

  public RangeHighlighter(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return startOffset + "-" + endOffset;
  }
}
