// Stand-in for the host's editor factory.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public final class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  public Editor createEditor(Document document, Project project) {
    class EditorImpl extends UserDataHolderBase implements Editor {
      @Override
      public Document getDocument() {
        return document;
      }
    }
    return new EditorImpl();
  }
}
