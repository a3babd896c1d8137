// Stand-in for the host's actions, action groups and presentations.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class AnAction

abstract class ActionGroup : AnAction()

open class DefaultActionGroup : ActionGroup() {
  private val children = CopyOnWriteArrayList<AnAction>()

  fun getChildActionsOrStubs(): Array<AnAction> = children.toTypedArray()

  fun addAll(vararg actions: AnAction?) {
    children.addAll(actions.filterNotNull())
  }

  fun removeAll() = children.clear()
}

class Separator : AnAction()

class EmptyAction : AnAction()

/** An action's presentation; the stand-in host's actions set no client properties. */
class Presentation(var text: String? = null) {
  var isEnabled = true
  var isVisible = true

  fun <T> getClientProperty(key: Key<T>): T? = null
}

/** The host's registry of actions by id. */
class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  companion object {
    private val instance = ActionManager()

    fun getInstance(): ActionManager = instance
  }
}
