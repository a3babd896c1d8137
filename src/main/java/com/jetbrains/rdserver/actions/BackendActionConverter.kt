package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

/**
 * Turns actions into the registration models the client shows them by.
 */
class BackendActionConverter(private val session: ClientAppSession) {
  /** [skipSeparators]: separators get no model. */
  class Options(val skipSeparators: Boolean)

  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    if (options.skipSeparators && action is Separator) return null
    val id = BackendActionIdProvider.getId(action, session) ?: session.getService(DynamicActionsIdHolder::class.java)!!.getOrCreateId(action)
    return ActionRegistrationModel(id, action is ActionGroup)
  }
}

/** The presentation of a group whose presentation the update session did not cache: asked of the session. */
suspend fun updateChildModel(
  actionsMap: Map<ActionId, AnAction>,
  group: GroupIdAndChildrenModel,
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
): ActionIdAndPresentationModel {
  val action = actionsMap.getValue(group.id)
  return ActionIdAndPresentationModel(group.id, updateSession.presentation(action).toModel(action, session))
}
