// Stand-in for the host's dispatcher of stacked popups.
package com.intellij.openapi.ui.popup;

public class StackingPopupDispatcher {
  private static final StackingPopupDispatcher INSTANCE = new StackingPopupDispatcher();

  public static StackingPopupDispatcher getInstance() {
    return INSTANCE;
  }

  public void onPopupHidden(JBPopup popup) { }
}
