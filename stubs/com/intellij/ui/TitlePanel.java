// Stand-in for the host's popup title panel: a caption with a text and its icons.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class TitlePanel extends CaptionPanel {
  private final JLabel label = new JLabel();

  public TitlePanel(Icon regular, Icon inactive) {
    label.setIcon(regular);
    add(label);
  }

  public void setText(String text) {
    label.setText(text);
  }
}
