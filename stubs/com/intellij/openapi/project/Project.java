// Stand-in for the host's project: a named project with the services the host registered for it.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import java.util.concurrent.ConcurrentHashMap;

public class Project implements ComponentManager {
  private final String name;
  private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

  public Project(String name) {
    this.name = name;
  }

  public boolean isDisposed() {
    return false;
  }

  public String getName() {
    return name;
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.get(serviceClass));
  }

  /** The host's part: registers the implementation a plug-in declares for a project service. */
  public <T> void registerService(Class<T> serviceClass, T service) {
    services.put(serviceClass, service);
  }

  @Override
  public String toString() {
    return name;
  }
}
