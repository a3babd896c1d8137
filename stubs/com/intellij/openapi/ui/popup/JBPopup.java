// Stand-in for the host's popup.
package com.intellij.openapi.ui.popup;

public interface JBPopup {
}
