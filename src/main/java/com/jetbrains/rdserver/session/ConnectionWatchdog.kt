/*
 * Creates a connection wire from the given settings and suspends until the wire reports being
 * connected. While the lifetime lives, it watches the wire's state: any state other than
 * connecting or connected terminates the lifetime.
 */
package com.jetbrains.rdserver.session

import com.intellij.platform.split.connection.l.y.v.H
import com.intellij.platform.split.connection.wire.ConnectedEvent
import com.intellij.platform.split.connection.wire.ConnectingEvent
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Opens a wire with the given settings, waits until it is connected and ends [lifetime] once the wire drops.
 */
internal class ConnectionWatchdog(private val settings: H, private val lifetime: LifetimeDefinition) {
  suspend fun invoke(scope: CoroutineScope): ConnectionWire {
    // The shared counter gives each wire made in this process a distinct name: wire-1, wire-2 and
    // so on.
    val wire = ConnectionWire("wire-" + counter.incrementAndGet(), ConnectionWire.Result(settings))
    // Parented to the caller's job, so cancelling that scope cancels the wait.
    val connected = CompletableDeferred<ConnectionWire>(scope.coroutineContext[Job])
    wire.state.advise(lifetime) { event ->
      when (event) {
        ConnectedEvent -> connected.complete(wire)
        ConnectingEvent -> {}
        else -> lifetime.terminate()
      }
    }
    return connected.await()
  }

  private companion object {
    val counter = AtomicInteger()
  }
}
