package com.jetbrains.rdserver.session

/**
 * Prints as the bare index, so ConnectionId(3) becomes "3".
 */
data class ConnectionId(val index: Int) : ConnectionResult {
  override fun toString(): String {
    return "$index"
  }
}
