// Stand-in for the host's component helpers.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Window;
import javax.swing.SwingUtilities;

public final class ComponentUtil {
  public static Window getWindow(Component component) {
    return component == null ? null : component instanceof Window ? (Window)component : SwingUtilities.getWindowAncestor(component);
  }
}
