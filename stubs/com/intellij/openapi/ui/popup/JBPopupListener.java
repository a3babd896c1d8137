// Stand-in for the host's popup listener.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
  default void beforeShown(LightweightWindowEvent event) { }

  default void onClosed(LightweightWindowEvent event) { }
}
