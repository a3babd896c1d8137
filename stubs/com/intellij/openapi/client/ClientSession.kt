// Stand-in for the host's client sessions: a connected client's application-level and project-level session.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val isController: Boolean
  val isLocal: Boolean get() = clientId == ClientId.localId
  val isRemote: Boolean get() = !isLocal
  val isGuest: Boolean get() = isRemote && !isController
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}
