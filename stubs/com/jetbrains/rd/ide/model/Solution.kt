// Stand-in for the generated protocol model of the backend's solution.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap

class Solution(val name: String) {
  val isLoaded = Property(false)
  private val extensions = ConcurrentHashMap<String, Any>()

  /** The solution's extension model of the name, created on first request. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T = extensions.computeIfAbsent(name) { create() } as T
}
