package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What holds back the sending of markup to a client.
 */
class BackendMarkupSuppressors {
  /** Holds back all markup while any of its suppressions lives. */
  class MarkupSuppressor {
    private val reasons = CopyOnWriteArrayList<String>()

    val isSuppressed: Boolean get() = reasons.isNotEmpty()

    fun suppress(lifetime: Lifetime, reason: String) {
      reasons.add(reason)
      lifetime.onTermination { reasons.remove(reason) }
    }
  }

  val globalSuppressor = MarkupSuppressor()

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.getService(BackendMarkupSuppressors::class.java)!!
  }
}
