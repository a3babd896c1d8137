/*
 * Checks that a registered RemoteClientSessionListener hears of two things, in order. First it
 * hears before client c1's application session is initialized, then before that client's default
 * project session is initialized. Each event names the client, and the project event also names
 * the project.
 */
package com.jetbrains.rdserver.session

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SessionEventsTest {
  @Test
  fun `listeners hear of the app session and of the default project's session`() {
    val events = mutableListOf<String>()
    val listener = object : RemoteClientSessionListener {
      override fun beforeAppSessionInitialized(lifetime: LifetimeDefinition, session: RemoteAppSessionImpl) {
        events += "app " + session.clientId.value
      }

      override fun beforeProjectSessionInitialized(lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl) {
        events += "project " + session.project.name + " of " + session.appSession.clientId.value
      }
    }
    // The listener is registered as an extension, and it is also passed directly to
    // AppSessionInitLambda.
    RemoteClientSessionListener.EP_NAME.registerExtension(listener)
    val lifetime = LifetimeDefinition()
    val appSession = RemoteAppSessionImpl(ClientId("c1"), lifetime)
    // invoke takes a coroutine scope, so it runs inside runBlocking and receives its scope.
    runBlocking { AppSessionInitLambda(listener, lifetime, appSession).invoke(this) }
    // Reporting the default project's creation is expected to produce the project event for the
    // same application session.
    DefaultProjectSessionListener(appSession, lifetime).defaultProjectImplCreated(Project("default"))
    // Order is checked: the application event must come before the project event.
    assertEquals(listOf("app c1", "project default of c1"), events)
    lifetime.terminate()
  }
}
