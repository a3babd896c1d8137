/*
 * Keeps each client session's services in its own map and creates each one by reflection on first
 * request. An app session holds the list of its project sessions. Each project session joins that
 * list when it is created and leaves it when its lifetime ends. A project session takes its
 * controller flag and client id from its app session.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A client's session; its services are created on first request, with the session as their constructor's argument when they take it.
 */
abstract class RemoteClientSessionImpl(final override val clientId: ClientId) : ClientSession {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * When two threads create the same service at once, putIfAbsent keeps the first stored instance
   * and both callers get it; the other instance is dropped.
   */
  override fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services[serviceClass] ?: createService(serviceClass).let { services.putIfAbsent(serviceClass, it) ?: it })

  private fun createService(serviceClass: Class<*>): Any {
    // Picks the first declared constructor whose every parameter type the session is an instance
    // of, so a no-argument constructor also qualifies; if none fits, first throws.
    val constructor = serviceClass.declaredConstructors.first { c -> c.parameterTypes.all { it.isInstance(this) } }
    constructor.isAccessible = true
    // Passes the session for every parameter.
    return constructor.newInstance(*Array<Any>(constructor.parameterCount) { this })
  }
}

class RemoteAppSessionImpl(clientId: ClientId, val lifetime: Lifetime, override val isController: Boolean = true) : RemoteClientSessionImpl(clientId), ClientAppSession {
  override val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
}

class RemoteProjectSessionImpl(
  override val appSession: RemoteAppSessionImpl,
  override val project: Project,
  val lifetime: Lifetime,
) : RemoteClientSessionImpl(appSession.clientId), ClientProjectSession {
  override val isController: Boolean get() = appSession.isController

  init {
    appSession.projectSessions.add(this)
    lifetime.onTermination { appSession.projectSessions.remove(this) }
  }

  /** Creates, in parallel, the services that plug-ins ask to have ready before the client works with the project. */
  suspend fun preloadServices(scope: CoroutineScope) {
    PRELOADED_SERVICES.extensionList.map { scope.async { getService(it) } }.awaitAll()
  }

  companion object {
    val PRELOADED_SERVICES: ExtensionPointName<Class<*>> = ExtensionPointName.create("com.jetbrains.rdserver.preloadedProjectSessionService")
  }
}
