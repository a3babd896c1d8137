// Stand-in for the host's client identity: the id of a connected client, carried in coroutine contexts.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  class Element(val clientId: ClientId) : AbstractCoroutineContextElement(Element) {
    companion object : CoroutineContext.Key<Element>
  }

  companion object {
    /** The id of the host's own (local) client. */
    val localId = ClientId("Host")

    fun <T> withExplicitClientId(clientId: ClientId, action: () -> T): T = action()
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientId.Element(this)
