// Stand-in for the host's client sessions of the application, by kind.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { REMOTE }

object ClientSessionsUtil {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  /** The host's part: a remote client's application session has started. */
  fun registerSession(session: ClientAppSession) {
    sessions.add(session)
  }

  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) = sessions.forEach(action)
}
