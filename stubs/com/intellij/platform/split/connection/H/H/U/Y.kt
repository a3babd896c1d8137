// Stand-in for the host connection layer's (obfuscated) timeout defaults: y() is the connect timeout in milliseconds.
package com.intellij.platform.split.connection.H.H.U

class Y private constructor() {
  fun y(): Long = 30_000L

  companion object {
    private val DEFAULTS = Y()

    fun H(): Y = DEFAULTS
  }
}
