package com.jetbrains.rdserver.lux.services

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A client's connection to the host's lux components, with the items it has cached by id; open while its lifetime lives.
 */
class LuxHostConnection(lifetime: Lifetime) {
  val cache: MutableMap<Int, Any> = ConcurrentHashMap()

  init {
    allInstances.add(this)
    lifetime.onTermination { allInstances.remove(this) }
  }

  fun removeItemsFromCache(ids: List<Int>) {
    ids.forEach(cache::remove)
  }

  companion object {
    val allInstances: MutableList<LuxHostConnection> = CopyOnWriteArrayList()
  }
}
