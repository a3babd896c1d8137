// Stand-in for the host's UI utilities: mnemonics marked with '&' in a text.
package com.intellij.util.ui;

public final class UIUtil {
  /** The index in the displayed text of the character after the first '&', or -1. */
  public static int getDisplayMnemonicIndex(String text) {
    int index = text.indexOf('&');
    return index >= 0 && index + 1 < text.length() ? index : -1;
  }

  public static String removeMnemonic(String text) {
    int index = getDisplayMnemonicIndex(text);
    return index < 0 ? text : text.substring(0, index) + text.substring(index + 1);
  }

  public static void markAsShowing(javax.swing.JComponent component, boolean value) {
    component.putClientProperty("UIUtil.markAsShowing", value ? Boolean.TRUE : null);
  }

  public static void setFosterParent(javax.swing.JComponent component, java.awt.Component parent) {
    component.putClientProperty("JComponent.fosterParent", parent);
  }
}
