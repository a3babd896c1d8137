// Stand-in for the host's editor: a view of a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  JComponent getComponent();

  EditorKind getEditorKind();

  JComponent getContentComponent();

  LogicalPosition visualToLogicalPosition(VisualPosition position);

  boolean isDisposed();
}
