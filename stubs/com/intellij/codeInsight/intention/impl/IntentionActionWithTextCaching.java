// Stand-in for the host's intention action with its text, options and fix offset.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.actionSystem.ShortcutSet;
import java.util.List;

public class IntentionActionWithTextCaching {
  private final IntentionAction action;
  private final List<IntentionAction> optionActions;
  private final int fixOffset;

  public IntentionActionWithTextCaching(IntentionAction action, List<IntentionAction> optionActions, int fixOffset) {
    this.action = action;
    this.optionActions = optionActions;
    this.fixOffset = fixOffset;
  }

  public IntentionAction getAction() { return action; }

  public List<IntentionAction> getOptionActions() { return optionActions; }

  public int getFixOffset() { return fixOffset; }

  /**
   * Always null here, while the platform's method gives the shortcut bound to the intention, if
   * any.
   */
  public static ShortcutSet getShortcutSet(IntentionAction action) { return null; }
}
