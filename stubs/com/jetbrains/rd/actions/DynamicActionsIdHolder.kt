// Stand-in for the rd platform's action helpers: ids of unregistered actions and presentation models.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionPresentationModel
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Gives each action that has no registered id a dynamic one, the same for as long as the action lives. */
class DynamicActionsIdHolder {
  private val ids = WeakHashMap<AnAction, String>()
  private val counter = AtomicInteger()

  fun getOrCreateId(action: AnAction): String = synchronized(ids) { ids.getOrPut(action) { "dynamic-${counter.incrementAndGet()}" } }
}

fun Presentation.toModel(action: AnAction, session: ClientAppSession): ActionPresentationModel = ActionPresentationModel(text, isEnabled, isVisible)
