// Stand-in for the host's visual position in an editor.
package com.intellij.openapi.editor;

public final class VisualPosition {
  public final int line;
  public final int column;

  public VisualPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }
}
