// Stand-in for the host's intention action.
package com.intellij.codeInsight.intention;

public interface IntentionAction {
  String getText();
}
