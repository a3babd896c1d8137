// Stand-in for the host's editor factory.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;

public final class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  public Editor createEditor(Document document, Project project) {
    // Ignores the project, which the platform uses.
    return new EditorImpl(document, EditorKind.MAIN_EDITOR);
  }
}
