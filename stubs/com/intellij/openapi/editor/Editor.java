// Stand-in for the host's editor.
package com.intellij.openapi.editor;

import javax.swing.JComponent;

public interface Editor {
  JComponent getComponent();

  EditorKind getEditorKind();
}
