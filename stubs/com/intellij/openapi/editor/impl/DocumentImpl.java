// Stand-in for the host's document implementation: a fixed text, split into lines.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.ArrayList;
import java.util.List;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private final CharSequence text;
  private final List<Integer> lineStarts = new ArrayList<>();
  private boolean readOnly;

  public DocumentImpl(CharSequence text, boolean forUseInNonAWTThread) {
    this.text = text;
    lineStarts.add(0);
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') lineStarts.add(i + 1);
    }
  }

  /**
   * Only stored here; the platform's read-only document refuses modifications.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  @Override
  public CharSequence getCharsSequence() {
    return text;
  }

  @Override
  public int getLineCount() {
    return lineStarts.size();
  }

  @Override
  public int getLineStartOffset(int line) {
    return lineStarts.get(line);
  }

  @Override
  public int getLineEndOffset(int line) {
    return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
  }
}
