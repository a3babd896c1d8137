/*
 * Declares a contract for three timeouts, connect, retry and idle, each written as a Long and read
 * back as v.
 */
package com.jetbrains.rdserver.timeout.settings

import com.intellij.platform.split.connection.H.H.q
import com.intellij.platform.split.connection.H.H.v

interface TimeoutSettings : q {
    fun setRetryTimeout(duration: Long)
    fun setIdleTimeout(duration: Long)
    fun setConnectTimeout(duration: Long)

    val connectTimeout: v
    val retryTimeout: v
    val idleTimeout: v
}
