/*
 * Wraps a listener's before-app-session-initialized callback as a suspending function of a
 * CoroutineScope, so it can be handed to code that runs such blocks.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda representing the before-app-session-init lifecycle event.
 */
internal class AppSessionInitLambda(
    private val listener: RemoteClientSessionListener,
    private val definition: LifetimeDefinition,
    private val session: RemoteAppSessionImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the stored lifetime definition and app session unchanged; the scope argument is
        // not used.
        listener.beforeAppSessionInitialized(definition, session)
    }
}
