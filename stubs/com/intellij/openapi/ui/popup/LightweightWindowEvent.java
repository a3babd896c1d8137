// Stand-in for the host's popup or balloon event.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  public LightweightWindowEvent(JBPopup popup) { }

  public LightweightWindowEvent(Balloon balloon) { }

  public LightweightWindowEvent(Balloon balloon, boolean ok) { }
}
