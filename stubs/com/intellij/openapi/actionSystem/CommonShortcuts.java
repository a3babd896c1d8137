// Stand-in for the host's common shortcuts.
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public final class CommonShortcuts {
  public static final ShortcutSet ENTER = new ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

  /**
   * This stub always returns the plain Up key; the platform returns the keymap's caret-up
   * shortcuts.
   */
  public static ShortcutSet getMoveUp() {
    return new ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
  }

  public static ShortcutSet getMoveDown() {
    return new ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
  }
}
