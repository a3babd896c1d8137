/*
 * Builds a lookup table once, when the object is initialized, that maps each listed
 * HandshakeMessageType ordinal to a fixed number from 1 to 13.
 */
package com.jetbrains.rdserver.session

import com.intellij.platform.split.connection.handshake.HandshakeMessageType

internal object ConnectionStatusOrdinals {

  val ordinalMap: IntArray = run {
    // The table has one slot per enum constant, so every ordinal is a valid index, and any
    // constant not assigned below keeps 0.
    val table = IntArray(HandshakeMessageType.values().size)
    // For example, indexing by ACCEPTED.ordinal yields 1.
    table[HandshakeMessageType.ACCEPTED.ordinal] = 1
    table[HandshakeMessageType.USER_DECLINED.ordinal] = 2
    table[HandshakeMessageType.DECLINED.ordinal] = 3
    table[HandshakeMessageType.GUEST_LIMIT_REACHED.ordinal] = 4
    table[HandshakeMessageType.JOIN_PIN.ordinal] = 5
    table[HandshakeMessageType.SESSION_TOKEN.ordinal] = 6
    table[HandshakeMessageType.PASSWORD_REQUIRED.ordinal] = 7
    table[HandshakeMessageType.INTERNAL_ERROR.ordinal] = 8
    table[HandshakeMessageType.WIRE_EXIST.ordinal] = 9
    table[HandshakeMessageType.CURRENT_CONFIRMED_FRAME_ACK.ordinal] = 10
    table[HandshakeMessageType.TRANSPORT_ACCEPTANCE.ordinal] = 11
    table[HandshakeMessageType.TRANSPORT_INDEX.ordinal] = 12
    table[HandshakeMessageType.FORCE_TERMINATE_WIRE.ordinal] = 13
    table
  }
}
