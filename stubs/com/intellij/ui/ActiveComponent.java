// Stand-in for the host's active component of a popup's toolbar.
package com.intellij.ui;

import javax.swing.JComponent;

public interface ActiveComponent {
  JComponent getComponent();
}
