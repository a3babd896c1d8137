/*
 * Lets plug-ins hook into a client session's lifecycle; each hook does nothing unless overridden.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * Listener of a client's session lifecycle, implemented by plug-ins with [EP_NAME] extension point.
 */
interface RemoteClientSessionListener {
  companion object {
    val EP_NAME: ExtensionPointName<RemoteClientSessionListener> =
      ExtensionPointName.create("com.jetbrains.rdserver.remoteClientSessionListener")
  }

  /**
   * Receives a LifetimeDefinition, which a listener can terminate, unlike the plain Lifetime that
   * the later hooks get.
   */
  fun beforeAppSessionInitialized(lifetime: LifetimeDefinition, session: RemoteAppSessionImpl) {}

  fun beforeProjectSessionInitialized(lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl) {}

  fun afterSessionAttached(lifetime: Lifetime, session: RemoteProjectSessionImpl) {}

  /**
   * Also receives the project's protocol model.
   */
  fun afterServicesInitialized(lifetime: Lifetime, session: RemoteProjectSessionImpl, solution: Solution) {}
}
