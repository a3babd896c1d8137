/*
 * Queues messages until a session and solution are set, then runs the queue in order and runs
 * later messages right away.
 */
package com.jetbrains.rdserver.protocol

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds back the messages of per-client protocol extensions until the client's project session has started.
 */
class PerClientProtocolExtListenerManager {
  private val pending = CopyOnWriteArrayList<(RemoteProjectSessionImpl, Solution) -> Unit>()
  @Volatile
  private var target: Pair<RemoteProjectSessionImpl, Solution>? = null

  fun deliver(message: (RemoteProjectSessionImpl, Solution) -> Unit) {
    val current = target
    if (current == null) pending.add(message) else message(current.first, current.second)
  }

  fun startDeliveringMessages(session: RemoteProjectSessionImpl, solution: Solution) {
    // The target is set before draining, so messages that arrive from now on run directly instead
    // of queueing.
    target = session to solution
    pending.forEach { it(session, solution) }
    pending.clear()
  }
}
