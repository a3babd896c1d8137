// Stand-in for the host's window manager: the focus owner of the current window.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.awt.KeyboardFocusManager;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public Component getFocusedComponent(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }
}
