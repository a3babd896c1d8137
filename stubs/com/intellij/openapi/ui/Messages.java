// Stand-in for the host's message dialogs: the plain host writes the message to standard error.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;
import javax.swing.UIManager;

public final class Messages {
  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
    System.err.println(title + ": " + message);
  }

  public static Icon getErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }
}
