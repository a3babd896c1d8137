/*
 * Coordinates one session's incoming wires so that a single confirmation decision and a single
 * chosen wire decide the outcome for every wire. Each connect call records its wire, asks the host
 * for confirmation only once, and returns a per-wire view of the shared resultFuture. The host
 * completes stateFuture with the decision, and handleState turns it into resultFuture's wire and
 * decision pair. Afterwards the chosen wire's state is watched, and terminating the lifetime
 * closes the session on the host.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.wire.AcceptanceResult
import com.intellij.platform.split.connection.wire.ConnectedEvent
import com.intellij.platform.split.connection.wire.ConnectingEvent
import com.intellij.platform.split.connection.wire.ConnectionEvent
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.session.ConnectionConnector
import com.jetbrains.rdserver.session.SessionDescriptor
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class WireConnectionHandler(
  private val host: ConnectionConnector,
  private val session: SessionDescriptor,
  private val isHost: Boolean
) {

  private val sessionId: String
  private val displayName: String
  /**
   * The first trusted wire given to connect, set at most once and never cleared.
   */
  private var currentWire: ConnectionWire? = null
  private val lifetimeDefinition = LifetimeDefinition()
  /**
   * Passed to the host by askForConfirmationIfNeeded and completed there with the decision.
   */
  private val stateFuture = CompletableFuture<ConfirmationDecision>()
  /**
   * Completes at most once; a null wire means the decision was DECLINED or GUEST_LIMIT_REACHED and
   * applies to every wire.
   */
  private val resultFuture = CompletableFuture<Pair<ConnectionWire?, ConfirmationDecision>>()
  private val pendingWires = ArrayList<ConnectionWire>()
  /**
   * Makes sure only the first connect call asks the host, even when connect calls overlap.
   */
  private val confirmationAsked = AtomicBoolean()

  init {
    sessionId = session.id
    displayName = session.displayName
    stateFuture.thenAccept { state -> handleState(this, state) }
    // Whatever terminates the lifetime, whether terminate() or a failed wire, ends in
    // host.close(this).
    lifetimeDefinition.onTermination { closeHost(this) }
    resultFuture.handle { pair: Pair<ConnectionWire?, ConfirmationDecision>, e: Throwable? ->
      handleResult(this, pair, e)
    }
  }

  fun getHost(): ConnectionConnector {
    return host
  }


  fun getSession(): SessionDescriptor {
    return session
  }


  fun getSessionId(): String {
    return sessionId
  }


  fun getDisplayName(): String {
    return displayName
  }

  fun terminate() {
    this.lifetimeDefinition.terminate()
  }

  private fun onStateChanged(state: ConfirmationDecision) {
    if (this.resultFuture.isDone) {
      return
    }

    // A trusted wire wins over arrival order; if no wire is pending, first() throws
    // NoSuchElementException.
    val wire = currentWire ?: pendingWires.first()
    if (LOG.isDebugEnabled) {
      LOG.debug("${wire.id}$sessionId")
    }
    this.resultFuture.complete(wire to state)
  }

  private fun askForConfirmation(settings: SessionDescriptor, wire: ConnectionWire) {
    if (!confirmationAsked.compareAndSet(false, true)) {
      return
    }

    this.host.askForConfirmationIfNeeded(sessionId, settings, wire, this.stateFuture)
  }

  private fun isWireTrusted(wire: ConnectionWire): Boolean {
    return wire.connectionResult?.settings?.isTrusted == true
  }

  fun connect(
    wire: ConnectionWire,
    settings: SessionDescriptor
  ): CompletableFuture<AcceptanceResult> {
    // If the decision has already arrived, for example while handleState waits for its retry, the
    // result is settled at once with this trusted wire.
    if (isWireTrusted(wire) && currentWire == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug("${wire.id}")
      }
      currentWire = wire
      if (stateFuture.isDone()) {
        if (LOG.isDebugEnabled) {
          LOG.debug("${this.stateFuture.get()}")
        }
        onStateChanged(this.stateFuture.get())
      }
    }

    // Trusted wires are added too, so the list holds every wire in arrival order.
    synchronized(this.pendingWires) {
      pendingWires.add(wire)
    }

    if (LOG.isDebugEnabled) {
      LOG.debug("${wire.id}$sessionId")
    }
    askForConfirmation(settings, wire)
    // Every caller gets its own future, which maps the shared result to this wire's acceptance.
    return this.resultFuture.handle { pair: Pair<ConnectionWire?, ConfirmationDecision>, e: Throwable? ->
      decideAcceptance(wire, pair, e)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(WireConnectionHandler::class.java)

    private fun handleState(handler: WireConnectionHandler, state: ConfirmationDecision?): Unit {
      when (state) {
        // These decisions need no chosen wire and complete the result at once.
        ConfirmationDecision.DECLINED, ConfirmationDecision.GUEST_LIMIT_REACHED -> {
          handler.resultFuture.complete(null to state!!)
          return
        }
        else -> {}
      }
      // With only untrusted wires pending, the result waits 2 seconds so that a trusted wire can
      // still arrive. After that, onStateChanged falls back to the first pending wire.
      if (handler.currentWire == null) {
        // no wire has been chosen yet, so try again a little later
        delayFuture(Duration.ofSeconds(2)).thenAccept {
          onDelayElapsed(handler, state)
        }
        return
      }
      handler.onStateChanged(state!!)
    }

    private fun onDelayElapsed(handler: WireConnectionHandler, state: ConfirmationDecision?): Unit {
      handler.onStateChanged(state!!)
    }

    private fun closeHost(handler: WireConnectionHandler): Unit {
      if (LOG.isDebugEnabled) {
        LOG.debug(handler.sessionId)
      }
      handler.host.close(handler)
    }

    private fun handleResult(
      handler: WireConnectionHandler,
      pair: Pair<ConnectionWire?, ConfirmationDecision>,
      e: Throwable?
    ): Any? {
      // The exception argument is ignored. A null wire, or a wire with no state, ends the session.
      val (wire, _) = pair
      val state = wire?.state
      if (state == null) {
        return handler.lifetimeDefinition.terminate()
      }
      // The subscription lives on the handler's lifetime, so it stops once the session terminates.
      state.advise(handler.lifetimeDefinition.lifetime) {
        onConnectionState(handler, it)
      }
      return Unit
    }

    private fun onConnectionState(handler: WireConnectionHandler, event: ConnectionEvent): Unit {
      // Connected and connecting events keep the session alive, and any other event terminates it.
      val connected = event == ConnectedEvent
      if (connected) {
        return
      } else if (event != ConnectingEvent) {
        handler.lifetimeDefinition.terminate()
        return
      } else {
        return
      }
    }

    private fun decideAcceptance(
      wire: ConnectionWire,
      pair: Pair<ConnectionWire?, ConfirmationDecision>,
      error: Throwable?
    ): AcceptanceResult {
      val (chosenWire, decision) = pair

      if (LOG.isDebugEnabled) {
        LOG.debug("${wire.id}${chosenWire?.id}$decision")
      }

      // the decision applies to this wire if it was chosen or if no wire was chosen at all
      val accepted = chosenWire === wire || chosenWire == null

      if (LOG.isDebugEnabled) {
        LOG.debug("$accepted")
      }

      if (accepted) {
        return when (decision) {
          ConfirmationDecision.DECLINED            -> AcceptanceResult.USER_DECLINED
          ConfirmationDecision.GUEST_LIMIT_REACHED -> AcceptanceResult.GUEST_LIMIT_REACHED
          ConfirmationDecision.ACCEPTED            -> AcceptanceResult.ACCEPTED
          ConfirmationDecision.PASSWORD_REQUIRED   -> AcceptanceResult.PASSWORD_REQUIRED
        }
      } else {
        return AcceptanceResult.DECLINED
      }
    }
  }
}
