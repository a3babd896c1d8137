// Stand-in for the host's editor implementation: its component inside a scroll pane, painting that can be held back.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.util.UserDataHolderBase;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements Editor {
  private final Document document;
  private final EditorKind kind;
  private final EditorComponentImpl component = new EditorComponentImpl(this);
  private final JScrollPane scrollPane = new JScrollPane(component);
  private boolean paintingSuppressed;

  public EditorImpl(EditorKind kind) {
    this(null, kind);
  }

  public EditorImpl(Document document, EditorKind kind) {
    this.document = document;
    this.kind = kind;
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public JComponent getComponent() {
    return component;
  }

  @Override
  public EditorKind getEditorKind() {
    return kind;
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public void suppressPainting(boolean suppress) {
    paintingSuppressed = suppress;
  }
}
