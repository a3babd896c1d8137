// Stand-in for the host's remote-transfer UI marks: client properties that components carry.
package com.intellij.ui;

import com.intellij.openapi.editor.Editor;
import javax.swing.JComponent;

public final class RemoteTransferUIManager {
  private static final String WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable";
  private static final String FORBID_BE_CONTROLIZATION_IN_LUX = "RemoteTransferUIManager.forbidBeControlizationInLux";
  private static final String PAINTED_QUICKLY = "RemoteTransferUIManager.paintedQuickly";

  public static boolean isWellBeControlizable(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(WELL_BE_CONTROLIZABLE));
  }

  public static boolean isBeControlizationForbiddenInLux(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(FORBID_BE_CONTROLIZATION_IN_LUX));
  }

  public static boolean isBeControlizationForbiddenInLux(Editor editor) {
    return isBeControlizationForbiddenInLux(editor.getComponent());
  }

  public static boolean isPaintedQuickly(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(PAINTED_QUICKLY));
  }
}
