// Stand-in for the host's hidden container that keeps components showing without a window.
package com.intellij.ide.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JPanel;

public class ShowingContainer extends JPanel {
  public static ShowingContainer getInstance(Project project) {
    return new ShowingContainer();
  }
}
