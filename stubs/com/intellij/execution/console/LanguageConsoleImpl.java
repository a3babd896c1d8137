// Stand-in for the host's language console: a console view with an input editor.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;
import java.awt.BorderLayout;

public class LanguageConsoleImpl extends ConsoleViewImpl {
  private final Editor consoleEditor = new EditorImpl(EditorKind.CONSOLE);

  public LanguageConsoleImpl() {
    add(consoleEditor.getComponent(), BorderLayout.SOUTH);
  }

  public Editor getConsoleEditor() {
    return consoleEditor;
  }
}
