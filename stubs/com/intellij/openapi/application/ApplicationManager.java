// Stand-in for the host's application holder.
package com.intellij.openapi.application;

import com.intellij.util.messages.MessageBus;

public final class ApplicationManager {
  private static final MessageBus messageBus = new MessageBus();
  private static final Application application = () -> messageBus;

  public static Application getApplication() {
    return application;
  }
}
