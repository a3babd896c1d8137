// Stand-in for the host's hint manager.
package com.intellij.codeInsight.hint;

public class HintManager {
  private static final HintManager INSTANCE = new HintManager();

  public static HintManager getInstance() {
    return INSTANCE;
  }

  public void hideAllHints() { }
}
