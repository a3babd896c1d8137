// Stand-in for the host's logger helpers.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/**
 * Unlike the platform's, this logs cancellation failures as errors instead of rethrowing them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it.message, it) }.getOrNull()
