// Stand-in for the host's component manager: the owner of services.
package com.intellij.openapi.components

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}
