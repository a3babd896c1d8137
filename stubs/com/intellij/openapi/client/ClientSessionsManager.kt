// Stand-in for the host's registry of client sessions: the app session of a client id.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import java.util.concurrent.ConcurrentHashMap

object ClientSessionsManager {
  private val appSessions = ConcurrentHashMap<ClientId, ClientAppSession>()

  /** The host's part: registers a client's app session. */
  fun registerAppSession(session: ClientAppSession) {
    appSessions[session.clientId] = session
  }

  fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions[clientId]
}
