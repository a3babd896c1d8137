/*
 * Wraps a listener's before-project-session-initialized callback as a suspending function of a
 * CoroutineScope, so it can be handed to code that runs such blocks.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda representing the before-project-session-init lifecycle event.
 */
internal class BeforeProjectSessionInitLambda(
    private val listener: RemoteClientSessionListener,
    private val definition: LifetimeDefinition,
    private val session: RemoteProjectSessionImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the stored lifetime definition and project session unchanged; the scope argument
        // is not used.
        listener.beforeProjectSessionInitialized(definition, session)
    }
}
