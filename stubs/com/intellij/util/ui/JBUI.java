// Stand-in for the host's UI scale and theme names; the plain host does not scale (factor 1).
package com.intellij.util.ui;

public final class JBUI {
  public static float scale(float value) {
    return value;
  }

  public static int scale(int value) {
    return Math.round(scale((float)value));
  }

  public static final class CurrentTheme {
    public static final class StatusBar {
      public static final class Widget {
        public static String borderName() {
          return "StatusBar.Widget.border";
        }

        public static String iconBorderName() {
          return "StatusBar.Widget.iconBorder";
        }
      }
    }
  }
}
