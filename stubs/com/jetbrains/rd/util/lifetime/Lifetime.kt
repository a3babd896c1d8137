// Stand-in for the rd library's lifetimes: a small working replacement (termination actions run in reverse order).
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (alive) {
        actions.add(action)
        return
      }
    }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  /** Runs the opening while alive and the closing when the lifetime ends; null when already ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  /** A scope whose coroutines are cancelled when the lifetime ends. */
  val coroutineScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } } }

  companion object {
    /** The lifetime that never ends. */
    val Eternal: Lifetime = Lifetime()
  }

  internal fun terminateAll() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateAll()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
