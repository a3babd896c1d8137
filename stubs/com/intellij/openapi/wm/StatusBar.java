// Stand-in for the host's status bar: the project it belongs to and its current editor.
package com.intellij.openapi.wm;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

public interface StatusBar {
  Project getProject();

  FileEditor getCurrentEditor();
}
