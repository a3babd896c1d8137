/*
 * Checks that removing items by key clears them from the cache of every connection whose lifetime
 * is alive. A connection whose lifetime was already terminated keeps its cache untouched.
 */
package com.jetbrains.rdserver.lux

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostServiceRemoveItems
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LuxHostServiceRemoveItemsTest {
  @Test
  fun `items are removed from the cache of every open connection`() {
    val lifetime = LifetimeDefinition()
    val closed = LifetimeDefinition()
    val connections = listOf(LuxHostConnection(lifetime), LuxHostConnection(lifetime), LuxHostConnection(closed))
    // Every connection's cache starts with keys 1 through 4.
    connections.forEach { connection -> (1..4).forEach { connection.cache[it] = "item $it" } }
    closed.terminate()
    runBlocking { LuxHostServiceRemoveItems(listOf(2, 3)).invoke() }
    // Keys 2 and 3 are gone from the two open connections, while the closed one still has all
    // four.
    assertEquals(listOf(setOf(1, 4), setOf(1, 4), setOf(1, 2, 3, 4)), connections.map { it.cache.keys })
    lifetime.terminate()
  }
}
