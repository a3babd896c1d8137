package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.ActionComponentRequest
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An action whose component the client shows: the backend builds it as a model, living as long as the given lifetime. */
interface BackendComponentAction {
  fun createComponent(lifetime: Lifetime, place: String): BeControl?
}

/**
 * Answers a client's requests for the components of its actions.
 */
class BackendAsyncActionHost(private val session: ClientAppSession) {
  suspend fun getComponent(lifetime: Lifetime, request: ActionComponentRequest): BeControl? {
    val action = ActionManager.getInstance().getAction(request.actionId) as? BackendComponentAction ?: return null
    return withContext(Dispatchers.EDT + session.clientId.asContextElement()) {
      action.createComponent(lifetime, request.place)
    }
  }
}
