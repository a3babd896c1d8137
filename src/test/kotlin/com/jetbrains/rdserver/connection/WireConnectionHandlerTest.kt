/*
 * Checks how a connection handler answers wires that connect for one guest session. A
 * ConnectionConnector makes the handler from a decision function. Each user decision maps to an
 * acceptance result. A wire built with trusted = true becomes current and the others are declined,
 * with the decision asked for only once. A user decline is given on every wire. Once the old
 * handler has ended, after a decline or when its accepted wire disconnects, the connector hands
 * out a new one for the session.
 */
package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.l.y.v.H
import com.intellij.platform.split.connection.wire.AcceptanceResult
import com.intellij.platform.split.connection.wire.ConnectedEvent
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.intellij.platform.split.connection.wire.DisconnectedEvent
import com.jetbrains.rdserver.session.ConnectionConnector
import com.jetbrains.rdserver.session.SessionDescriptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class WireConnectionHandlerTest {
  private val session = SessionDescriptor("guest", "Guest")
  /**
   * Builds a wire with the given id whose result carries the trusted flag. Wires are built with
   * false unless a test passes true.
   */
  private fun wire(id: String, trusted: Boolean = false) = ConnectionWire(id, ConnectionWire.Result(H(trusted)))

  @Test
  fun `each decision of the user gives its acceptance result`() {
    val expected = mapOf(ConfirmationDecision.DECLINED to AcceptanceResult.USER_DECLINED,
                         ConfirmationDecision.GUEST_LIMIT_REACHED to AcceptanceResult.GUEST_LIMIT_REACHED,
                         ConfirmationDecision.PASSWORD_REQUIRED to AcceptanceResult.PASSWORD_REQUIRED,
                         ConfirmationDecision.ACCEPTED to AcceptanceResult.ACCEPTED)
    // A fresh handler for each decision keeps one decision's outcome from carrying into the next.
    // The decision's name serves as the failure message.
    for ((decision, result) in expected) {
      val handler = ConnectionConnector { _, _ -> decision }.handlerFor(session)
      assertEquals(result, handler.connect(wire("w1"), session).get(), "$decision")
    }
  }

  @Test
  fun `the trusted wire is taken as current, the others are declined and the user is asked once`() {
    var asked = 0
    // asked counts the calls of the decision function.
    val handler = ConnectionConnector { _, _ -> asked++; ConfirmationDecision.ACCEPTED }.handlerFor(session)
    val first = handler.connect(wire("w1"), session)
    val second = handler.connect(wire("w2", trusted = true), session)
    val third = handler.connect(wire("w3"), session)
    // w1 connects first, yet it is declined like w3, while w2, built with trusted = true, is
    // accepted.
    assertEquals(listOf(AcceptanceResult.DECLINED, AcceptanceResult.ACCEPTED, AcceptanceResult.DECLINED), listOf(first, second, third).map { it.get() })
    assertEquals(1, asked)
  }

  @Test
  fun `a declined guest gets the result on every wire, trusted or not, and the handler ends`() {
    val connector = ConnectionConnector { _, _ -> ConfirmationDecision.DECLINED }
    val handler = connector.handlerFor(session)
    val results = listOf(handler.connect(wire("w1"), session), handler.connect(wire("w2", trusted = true), session))
    assertEquals(listOf(AcceptanceResult.USER_DECLINED, AcceptanceResult.USER_DECLINED), results.map { it.get() })
    // assertNotSame shows that the connector makes a new handler for the session once a decline
    // has ended the old one.
    assertNotSame(handler, connector.handlerFor(session))
  }

  @Test
  fun `the handler follows the accepted wire and ends when it drops`() {
    // The decision function would decline. Yet the wire built with trusted = true is expected to
    // be accepted, so that acceptance does not depend on the decision.
    val connector = ConnectionConnector { _, _ -> ConfirmationDecision.DECLINED }
    val handler = connector.handlerFor(session)
    val trusted = wire("w1", trusted = true)
    assertEquals(AcceptanceResult.ACCEPTED, handler.connect(trusted, session).get())
    // A connected event keeps the same handler in place for the session.
    trusted.state.set(ConnectedEvent)
    assertSame(handler, connector.handlerFor(session))
    // The disconnected event ends the handler, so the next handlerFor returns a different one.
    trusted.state.set(DisconnectedEvent)
    assertNotSame(handler, connector.handlerFor(session))
  }
}
