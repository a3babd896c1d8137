// Stand-in for the rd UI library's storage of converted components: each stored component gets an id, set as its model's data id.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
  private val components = ConcurrentHashMap<Int, Component>()
  private val ids = ConcurrentHashMap<Component, Int>()
  private val nextId = AtomicInteger()

  fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
    val id = nextId.incrementAndGet()
    components[id] = component
    ids[component] = id
    model.dataId.set(id)
    lifetime.onTermination {
      components.remove(id)
      ids.remove(component, id)
    }
  }

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  companion object {
    fun getInstance(session: ClientAppSession): ConverterStorage = session.getService(ConverterStorage::class.java)!!

    fun getComponentId(component: Component?, session: ClientAppSession): Int? = component?.let { getInstance(session).ids[it] }
  }
}
