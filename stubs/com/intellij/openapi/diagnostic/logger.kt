// Stand-in for the host's logger helpers.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it.message, it) }.getOrNull()
