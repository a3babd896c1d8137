// Stand-in for the host connection layer's wires: a guest's connection with its settings and state.
package com.intellij.platform.split.connection.wire

import com.intellij.platform.split.connection.l.y.v.H
import com.jetbrains.rd.util.reactive.Property

enum class AcceptanceResult { ACCEPTED, USER_DECLINED, DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }

sealed interface ConnectionEvent
object ConnectingEvent : ConnectionEvent
object ConnectedEvent : ConnectionEvent
object DisconnectedEvent : ConnectionEvent

class ConnectionWire(val id: String, val connectionResult: Result?) {
  val state = Property<ConnectionEvent>(ConnectingEvent)

  class Result(val settings: H?)

  override fun toString(): String = id
}
