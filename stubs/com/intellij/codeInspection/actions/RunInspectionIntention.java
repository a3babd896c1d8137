// Stand-in for the host's intention that runs an inspection.
package com.intellij.codeInspection.actions;

import com.intellij.codeInsight.intention.IntentionAction;

public class RunInspectionIntention implements IntentionAction {
  @Override
  public String getText() { return "Run inspection"; }
}
