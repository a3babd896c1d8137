/*
 * Gives this package's code one shared logger, named after LoggerHolder.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.diagnostic.Logger

internal object LoggerHolder {
  private val LOG = Logger.getInstance(LoggerHolder::class.java)

  fun logger(): Logger = LOG
}
