package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession

/** The id by which the client knows an action. */
typealias ActionId = String

/** Gives the ids of registered actions and of composite groups. */
object BackendActionIdProvider {
  fun getId(action: AnAction, session: ClientAppSession): ActionId? =
    (action as? CompositeIdWrapperGroup)?.id ?: ActionManager.getInstance().getId(action)
}

/** Several actions shown to the client as one group, under one id. */
class CompositeIdWrapperGroup(val id: ActionId, val actions: List<AnAction>) : ActionGroup()
