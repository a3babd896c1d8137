/*
 * Keeps a tool window's contents in the order they are added. The first content added becomes the
 * selected one and its component is placed in the panel; later contents are only recorded and
 * announced to the listeners. dispose drops all listeners, contents and the selection, and empties
 * the panel.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The contents of a client's tool window; the first one added is the selected one, and its component is shown.
 */
class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManager {
  /**
   * Copy-on-write lists let contents and listeners be added while others are iterated; each
   * iteration sees a snapshot.
   */
  private val contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  @Volatile
  private var selected: Content? = null
  private val panel = ContentPanel()

  private class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }

  override fun getComponent(): JComponent = panel

  override fun addContent(content: Content) {
    contents.add(content)
    // The selection stays on the first content until dispose clears it.
    if (selected == null) {
      selected = content
      panel.add(content.component)
    }
    // The event carries the content's index in add order; for a content added twice, indexOf gives
    // its first position.
    listeners.forEach { it.contentAdded(ContentManagerEvent(this, content, contents.indexOf(content))) }
  }

  override fun getSelectedContent(): Content? = selected

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    listeners.clear()
    contents.clear()
    selected = null
    panel.removeAll()
  }
}
