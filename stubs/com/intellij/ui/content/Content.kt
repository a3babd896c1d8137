// Stand-in for the host's contents of tool windows, their factory and their managers' listeners.
package com.intellij.ui.content

import javax.swing.JComponent

interface Content {
  val component: JComponent
  val displayName: String
}

class ContentFactory private constructor() {
  /**
   * isLockable is ignored in this stub, while the real factory keeps that flag on the content it
   * makes.
   */
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = object : Content {
    override val component = component
    override val displayName = displayName
  }

  companion object {
    private val instance = ContentFactory()

    fun getInstance(): ContentFactory = instance
  }
}

class ContentManagerEvent(val source: ContentManager, val content: Content, val index: Int)

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
}
