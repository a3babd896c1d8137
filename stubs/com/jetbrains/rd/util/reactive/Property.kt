// Stand-in for the rd library's reactive properties: a small working replacement.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface IPropertyView<T> {
  val value: T
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Property<T>(initial: T) : IPropertyView<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.forEach { it(newValue) }
      change.fire(newValue)
    }

  /** Fires on each change of the value (not with the current one). */
  val change = Signal<T>()

  fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}
