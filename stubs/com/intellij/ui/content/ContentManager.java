// Stand-in for the host's content manager of a tool window: its contents, the selected one, its listeners.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface ContentManager extends Disposable {
  JComponent getComponent();

  void addContent(Content content);

  Content getSelectedContent();

  void addContentManagerListener(ContentManagerListener listener);
}
