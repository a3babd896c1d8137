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
    }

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

/** A property that may have no value yet. */
class OptProperty<T : Any>(initial: T? = null) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  var valueOrNull: T? = initial
    private set

  fun set(newValue: T) {
    if (valueOrNull == newValue) return
    valueOrNull = newValue
    handlers.forEach { it(newValue) }
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    valueOrNull?.let(handler)
  }
}

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

/** A stream of values: each fired value goes to the handlers advised at that moment. */
class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}
