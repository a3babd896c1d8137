/*
 * Forwards the platform's default-project-created event to DefaultProjectSessions, along with the
 * app session and lifetime definition captured at construction.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl

/**
 * The internal constructor limits creation to this module, while the type stays public.
 */
class DefaultProjectSessionListener internal constructor(
  private val appSession: RemoteAppSessionImpl,
  private val lifetimeDefinition: LifetimeDefinition,
) : DefaultProjectListener {
  override fun defaultProjectImplCreated(defaultProject: Project) {
    DefaultProjectSessions.onDefaultProjectCreated(appSession, lifetimeDefinition, defaultProject)
  }
}
