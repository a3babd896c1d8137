// Stand-in for the host's popup show options: the owner, the anchors and the screen point.
package com.intellij.openapi.ui.popup;

import java.awt.Component;

public class PopupShowOptionsBuilder {
  public enum Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

  public Options build() {
    return new Options();
  }

  public static final class Options {
    public Component getOwner() { return null; }

    public Anchor getOwnerAnchor() { return null; }

    public Anchor getPopupAnchor() { return Anchor.TOP_LEFT; }

    public int getScreenX() { return 0; }

    public int getScreenY() { return 0; }
  }
}
