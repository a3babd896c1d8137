// Stand-in for the host connection layer's handshake message types.
package com.intellij.platform.split.connection.handshake

enum class HandshakeMessageType {
  ACCEPTED, USER_DECLINED, DECLINED, GUEST_LIMIT_REACHED, JOIN_PIN, SESSION_TOKEN, PASSWORD_REQUIRED,
  INTERNAL_ERROR, WIRE_EXIST, CURRENT_CONFIRMED_FRAME_ACK, TRANSPORT_ACCEPTANCE, TRANSPORT_INDEX, FORCE_TERMINATE_WIRE
}
