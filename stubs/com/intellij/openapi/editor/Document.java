// Stand-in for the host's document: a text with lines.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  CharSequence getCharsSequence();

  int getLineCount();

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);
}
