// Stand-in for the host's extended tool window: its decorator and decoration, sizes and gear actions.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.openapi.wm.impl.InternalDecorator;
import com.intellij.util.ui.StatusText;
import java.util.List;
import javax.swing.Icon;

public interface ToolWindowEx extends ToolWindow {
  /**
   * The host's decoration has getters for its icon and action group; this stub has none.
   */
  final class ToolWindowDecoration {
    private final Icon icon;
    private final ActionGroup actionGroup;

    public ToolWindowDecoration(Icon icon, ActionGroup actionGroup) {
      this.icon = icon;
      this.actionGroup = actionGroup;
    }
  }

  InternalDecorator getDecorator();

  ToolWindowDecoration getDecoration();

  StatusText getEmptyText();

  boolean canCloseContents();

  ToolWindowType getInternalType();

  void stretchWidth(int value);

  void stretchHeight(int value);

  void setAdditionalGearActions(ActionGroup additionalGearActions);

  void setTabDoubleClickActions(List<AnAction> actions);
}
