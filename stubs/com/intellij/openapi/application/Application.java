// Stand-in for the host's application: its message bus, and actions run later on the UI thread.
package com.intellij.openapi.application;

import com.intellij.util.messages.MessageBus;
import java.awt.EventQueue;

public class Application {
  private final MessageBus messageBus = new MessageBus();

  public MessageBus getMessageBus() {
    return messageBus;
  }

  public void invokeLater(Runnable runnable) {
    EventQueue.invokeLater(runnable);
  }
}
