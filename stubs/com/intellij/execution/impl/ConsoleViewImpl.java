// Stand-in for the host's console view: a panel showing a console editor.
package com.intellij.execution.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class ConsoleViewImpl extends JPanel {
  private final Editor editor = new EditorImpl(EditorKind.CONSOLE);

  public ConsoleViewImpl() {
    super(new BorderLayout());
    add(editor.getComponent());
  }

  public Editor getEditor() {
    return editor;
  }
}
