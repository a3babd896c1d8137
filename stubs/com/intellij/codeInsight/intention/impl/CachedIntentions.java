// Stand-in for the host's intentions found at the caret, by kind, with their icons.
package com.intellij.codeInsight.intention.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;
import java.util.LinkedHashSet;
import javax.swing.Icon;

public class CachedIntentions {
  private final Set<IntentionActionWithTextCaching> errorFixes = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> inspectionFixes = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> intentions = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> gutters = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> notifications = new LinkedHashSet<>();
  private final Map<IntentionActionWithTextCaching, Icon> icons = new HashMap<>();

  public Set<IntentionActionWithTextCaching> getErrorFixes() { return errorFixes; }

  public Set<IntentionActionWithTextCaching> getInspectionFixes() { return inspectionFixes; }

  public Set<IntentionActionWithTextCaching> getIntentions() { return intentions; }

  public Set<IntentionActionWithTextCaching> getGutters() { return gutters; }

  public Set<IntentionActionWithTextCaching> getNotifications() { return notifications; }

  public List<IntentionActionWithTextCaching> getAllActions() {
    List<IntentionActionWithTextCaching> all = new ArrayList<>(errorFixes);
    all.addAll(inspectionFixes);
    all.addAll(intentions);
    all.addAll(gutters);
    all.addAll(notifications);
    return all;
  }

  public Icon getIcon(IntentionActionWithTextCaching action) { return icons.get(action); }
}
