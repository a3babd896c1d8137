/*
 * Reports the guard as always active and never unguarded.
 */
package com.jetbrains.rdserver.portForwarding.internal

internal object PortForwardingManagerImpl {
  val guardActive: Boolean = true

  fun isUnguarded(): Boolean = false
}
