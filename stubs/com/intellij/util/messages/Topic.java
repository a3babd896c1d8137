// Stand-in for the host's message bus topic.
package com.intellij.util.messages;

public final class Topic<L> {
  private final Class<L> listenerClass;

  public Topic(Class<L> listenerClass) {
    this.listenerClass = listenerClass;
  }

  public Class<L> getListenerClass() {
    return listenerClass;
  }

  @Override
  public String toString() {
    return listenerClass.getName();
  }
}
