// Stand-in for the host's "new item" popup panel: a panel with an apply action.
package com.intellij.ide.ui.newItemPopup;

import com.intellij.util.Consumer;
import java.awt.event.InputEvent;
import javax.swing.JPanel;

public class NewItemSimplePopupPanel extends JPanel {
  private final Consumer<InputEvent> applyAction;

  public NewItemSimplePopupPanel(Consumer<InputEvent> applyAction) {
    this.applyAction = applyAction;
  }

  public Consumer<InputEvent> getApplyAction() {
    return applyAction;
  }
}
