// Stand-in for the host's file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditor {
  String getName();
}
