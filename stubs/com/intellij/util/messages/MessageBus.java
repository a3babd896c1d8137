// Stand-in for the host's message bus: keeps the subscribers of each topic while their connection lives.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
  private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

  public MessageBusConnection connect(Disposable parentDisposable) {
    return new MessageBusConnection(this);
  }

  <L> void subscribe(Topic<L> topic, L handler) {
    subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }
}
