// Stand-in for the host's event queue: dispatches an event to its component.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.Component;

public final class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();

  public static IdeEventQueue getInstance() {
    return INSTANCE;
  }

  public void dispatchEvent(AWTEvent event) {
    ((Component)event.getSource()).dispatchEvent(event);
  }
}
