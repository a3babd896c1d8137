// Stand-in for the host's application: its message bus.
package com.intellij.openapi.application;

import com.intellij.util.messages.MessageBus;

public interface Application {
  MessageBus getMessageBus();
}
