// Stand-in for the host's kinds of editor.
package com.intellij.openapi.editor;

public enum EditorKind {
  MAIN_EDITOR, CONSOLE, DIFF
}
