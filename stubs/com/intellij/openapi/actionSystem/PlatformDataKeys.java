// Stand-in for the host's platform data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.wm.StatusBar;

public final class PlatformDataKeys {
  public static final DataKey<StatusBar> STATUS_BAR = DataKey.create("STATUS_BAR");
}
