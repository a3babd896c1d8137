// Stand-in for the host's message bus: keeps the subscribers of each topic while their connection lives.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
  private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

  public MessageBusConnection connect(Disposable parentDisposable) {
    return new MessageBusConnection(this);
  }

  /** A publisher that passes each call on to the topic's subscribers. */
  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    return (L)Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(), new Class<?>[]{topic.getListenerClass()}, (proxy, method, args) -> {
      for (Object subscriber : subscribers.getOrDefault(topic, List.of())) {
        method.invoke(subscriber, args);
      }
      return null;
    });
  }

  <L> void subscribe(Topic<L> topic, L handler) {
    subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }
}
