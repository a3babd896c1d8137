package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.Solution

/** The client's protocol model of a project session's project, made with the session's first request for it. */
internal class ProjectSessionProtocol(session: ClientProjectSession) {
  val solution = Solution(session.project.name)
}

val ClientProjectSession.protocolModel: Solution get() = getService(ProjectSessionProtocol::class.java)!!.solution
