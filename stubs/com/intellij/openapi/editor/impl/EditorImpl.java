// Stand-in for the host's editor implementation: its component inside a scroll pane, painting that can be held back.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.util.UserDataHolderBase;
import java.awt.Point;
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

  @Override
  public JComponent getContentComponent() {
    return component;
  }

  /** No folding or soft wraps here: visual and logical positions are the same. */
  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition position) {
    return new LogicalPosition(position.line, position.column, false);
  }

  /** Lines of a fixed 16 pixels and columns of 8. */
  public LogicalPosition xyToLogicalPosition(Point point) {
    return new LogicalPosition(point.y / 16, point.x / 8, false);
  }

  @Override
  public boolean isDisposed() {
    return false;
  }
}
