// Stand-in for the host's client identity: the id of a connected client, carried in coroutine contexts.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  class Element(val clientId: ClientId) : AbstractCoroutineContextElement(Element), ThreadContextElement<ClientId?> {
    companion object : CoroutineContext.Key<Element>

    override fun updateThreadContext(context: CoroutineContext): ClientId? = currentId.get().also { currentId.set(clientId) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) = currentId.set(oldState)
  }

  companion object {
    /** The host's own client. */
    val localId = ClientId("Host")
    private val currentId = ThreadLocal<ClientId>()

    val current: ClientId get() = currentId.get() ?: localId

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }

    fun <T> withExplicitClientId(clientId: ClientId, action: () -> T): T = withClientId(clientId, action)

    fun coroutineContext(): CoroutineContext = current.asContextElement()
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientId.Element(this)
