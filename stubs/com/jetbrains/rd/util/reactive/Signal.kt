// Stand-in for the rd library's signals, optional properties and viewable maps: small working replacements.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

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

fun Signal<Unit>.fire() = fire(Unit)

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

/** Calls the handler, with a lifetime that lasts while the value stays, for each value that is not null. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { value ->
    current?.terminate()
    current = value?.let { lifetime.createNested().also { nested -> handler(nested, it) } }
  }
}

enum class AddRemove { Add, Remove }

class ViewableMap<K : Any, V : Any> {
  private val entries = LinkedHashMap<K, V>()
  private val entryLifetimes = HashMap<K, MutableList<LifetimeDefinition>>()
  private val views = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()
  private val changeHandlers = CopyOnWriteArrayList<(AddRemove, K, V) -> Unit>()

  operator fun get(key: K): V? = entries[key]

  operator fun set(key: K, value: V) {
    remove(key)
    entries[key] = value
    changeHandlers.forEach { it(AddRemove.Add, key, value) }
    views.forEach { (lifetime, handler) -> show(lifetime, handler, key, value) }
  }

  fun remove(key: K): V? {
    entryLifetimes.remove(key)?.forEach { it.terminate() }
    return entries.remove(key)?.also { value -> changeHandlers.forEach { it(AddRemove.Remove, key, value) } }
  }

  /** Calls the handler for each later addition and removal while the lifetime lives. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    changeHandlers.add(handler)
    lifetime.onTermination { changeHandlers.remove(handler) }
  }

  /** Calls the handler once the key's entry is removed, unless the lifetime ends first; it runs at once, in any modality. */
  fun adviseRemoveItem(lifetime: Lifetime, key: K, modality: Any?, handler: () -> Unit) {
    val nested = lifetime.createNested()
    adviseAddRemove(nested) { kind, removed, _ ->
      if (kind == AddRemove.Remove && removed == key) {
        nested.terminate()
        handler()
      }
    }
  }

  /** Calls the handler for each entry, now and when added, with a lifetime that ends when the entry goes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    val view = lifetime to handler
    views.add(view)
    lifetime.onTermination { views.remove(view) }
    entries.forEach { (key, value) -> show(lifetime, handler, key, value) }
  }

  private fun show(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit, key: K, value: V) {
    val entryLifetime = lifetime.createNested()
    entryLifetimes.getOrPut(key) { mutableListOf() }.add(entryLifetime)
    handler(entryLifetime, key, value)
  }
}
