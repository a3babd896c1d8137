/*
 * Creates a project session for the default project on a nested lifetime. For each
 * RemoteClientSessionListener extension it runs a BeforeProjectSessionInitLambda built from that
 * listener, the definition and the session.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.runBlocking

/**
 * Opens a client's session for the default project, living within the app session's lifetime.
 */
internal object DefaultProjectSessions {
  fun onDefaultProjectCreated(appSession: RemoteAppSessionImpl, lifetimeDefinition: LifetimeDefinition, defaultProject: Project) {
    // Nested, so terminating the given definition also ends this session's lifetime.
    val definition = lifetimeDefinition.createNested()
    val session = RemoteProjectSessionImpl(appSession, defaultProject, definition.lifetime)
    // Blocks the caller; listeners run one at a time in extension order.
    runBlocking {
      for (listener in RemoteClientSessionListener.EP_NAME.extensionList) {
        BeforeProjectSessionInitLambda(listener, definition, session).invoke(this)
      }
    }
  }
}
