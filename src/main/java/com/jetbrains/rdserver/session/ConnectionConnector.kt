/*
 * Routes each incoming connection wire to a WireConnectionHandler kept per session id, creating
 * the handler on first use; close removes it. handleConnection builds the session from the wire's
 * id, ties the handler's termination to the given lifetime, and ends the handler when the wire
 * isn't accepted and retries are off. Confirmation completes the caller's future at once for
 * trusted wires, and with the askUser callback's answer otherwise.
 */
package com.jetbrains.rdserver.session

import com.intellij.platform.split.connection.wire.AcceptanceResult
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ConfirmationDecision
import com.jetbrains.rdserver.connection.WireConnectionHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Keeps one [WireConnectionHandler] per session and asks the host's user, through [askUser], whether a guest may join.
 */
class ConnectionConnector(private val askUser: (SessionDescriptor, ConnectionWire) -> ConfirmationDecision) {
  /**
   * Keyed by session id; computeIfAbsent creates at most one handler per id even when calls come
   * from several threads.
   */
  private val handlers = ConcurrentHashMap<String, WireConnectionHandler>()

  fun handlerFor(session: SessionDescriptor): WireConnectionHandler =
    handlers.computeIfAbsent(session.id) { WireConnectionHandler(this, session, false) }

  fun askForConfirmationIfNeeded(sessionId: String, settings: SessionDescriptor, wire: ConnectionWire, future: CompletableFuture<ConfirmationDecision>) {
    // A wire with no connection result or no settings counts as untrusted and goes to askUser.
    val trusted = wire.connectionResult?.settings?.isTrusted == true
    future.complete(if (trusted) ConfirmationDecision.ACCEPTED else askUser(settings, wire))
  }

  fun close(handler: WireConnectionHandler) {
    // Removes the entry only while the map still holds this very handler, so closing a stale
    // handler never drops a newer one with the same id.
    handlers.remove(handler.getSessionId(), handler)
  }

  /** Hands a new connection's wire to its session's handler; without retries a refused wire ends the handler. */
  fun handleConnection(lifetime: Lifetime, wire: ConnectionWire, scheduler: Executor, retryEnabled: Boolean) {
    // Both id and display name are the wire's id, so wires with the same id share one handler.
    val session = SessionDescriptor(wire.id, wire.id)
    val handler = handlerFor(session)
    lifetime.onTermination { handler.terminate() }
    handler.connect(wire, session).thenAcceptAsync({ result ->
      if (result != AcceptanceResult.ACCEPTED && !retryEnabled) handler.terminate()
    }, scheduler)
  }
}
