// Stand-in for the host's popup factory.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Point;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public RelativePoint guessBestPopupLocation(DataContext dataContext) {
    // Gives the corner; the platform guesses a closer point.
    return new RelativePoint(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT), new Point());
  }
}
