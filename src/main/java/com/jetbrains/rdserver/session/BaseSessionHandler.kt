/*
 * Base for handlers bound to one ClientSession; each subclass must supply a connection manager.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.client.ClientSession

abstract class BaseSessionHandler(
    val session: ClientSession,
) {
    companion object

    protected abstract val connectionManager: ConnectionConnector

}
