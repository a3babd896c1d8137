/*
 * Checks the tool windows that the backend manager registers for a client. Each window is built
 * from a ToolWindowEP whose factory adds two contents, and from a BeToolWindow model whose state
 * drives its visibility. The tests cover content created lazily and only once, visibility and
 * activity following the model state and the manager, and unavailability hiding the window. They
 * also cover an icon model rebuilt only for a new icon, the title taken from the selected content,
 * and tab actions replacing earlier ones. All windows in a test share one session and one
 * lifetime, which is terminated after each test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JLabel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendToolWindowTest {
  /** Adds the contents "first" and "second" to its tool window, counting how often it is asked to. */
  class TwoContentsFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
      // Counts creations per tool window id. merge stores 1 on the first call and adds 1 on each
      // later one, so a test can tell whether content was made more than once.
      created.merge(toolWindow.id, 1, Int::plus)
      for (name in listOf("first", "second")) toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel(name), name, false))
    }

    companion object {
      /**
       * Shared by every factory instance and never cleared. Each test uses its own tool window
       * ids, which keeps the counts apart.
       */
      val created = ConcurrentHashMap<String, Int>()
    }
  }

  /**
   * A square filled with a single color, so the icon model's pixels are predictable.
   */
  private class Square(private val size: Int, private val color: Color) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillRect(x, y, size, size)
    }

    override fun getIconWidth() = size
    override fun getIconHeight() = size
  }

  private val lifetime = LifetimeDefinition()
  /**
   * Registers the backend manager as the project's ToolWindowManager, so getInstance below returns
   * it and the cast holds.
   */
  private val project = Project("p").also { it.registerService(ToolWindowManager::class.java, BackendServerToolWindowManager()) }
  private val session = RemoteProjectSessionImpl(RemoteAppSessionImpl(ClientId("c1"), lifetime), project, lifetime)
  private val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
  private val models = HashMap<String, BeToolWindow>()

  private fun toolWindow(id: String): BackendToolWindow {
    // Registers an entry that names TwoContentsFactory for this id, before the window itself is
    // registered. The window's content comes from that factory.
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP(id, TwoContentsFactory::class.java.name))
    val model = BeToolWindow(BeToolWindowTitle("Title of $id"), BeToolWindowPosition.Left, sideTool = false, canCloseContents = true)
    // Models are kept by id, so tests can set and read each window's state through its model.
    models[id] = model
    return manager.registerToolWindow(session, id, model, lifetime)
  }

  @AfterEach
  fun terminate() = lifetime.terminate()

  @Test
  fun `a client's tool window gets its content from its factory and is shown as its model says`() {
    val toolWindow = toolWindow("works")
    // Reading contentManager creates the content, and "first", added first, is the selected one.
    assertEquals("first", toolWindow.contentManager.selectedContent?.displayName)
    assertEquals("Title of works", toolWindow.stripeTitle)
    models.getValue("works").state.set(BeToolWindowState.Visible)
    assertTrue(toolWindow.isVisible)
  }

  @Test
  fun `content is created once and only when asked`() {
    val toolWindow = toolWindow("content")
    // Before contentManager is read, there is no content manager and the factory has not been
    // called.
    assertNull(toolWindow.contentManagerIfCreated)
    assertNull(TwoContentsFactory.created["content"])
    toolWindow.contentManager
    // A second read reuses the content manager, so the count stays at 1.
    toolWindow.contentManager
    assertNotNull(toolWindow.contentManagerIfCreated)
    assertEquals(1, TwoContentsFactory.created["content"])
  }

  @Test
  fun `visible and active follow the model state and the manager`() {
    val toolWindow = toolWindow("state")
    val other = toolWindow("other")
    val state = models.getValue("state").state
    assertFalse(toolWindow.isVisible)
    toolWindow.show(null)
    // show writes Visible into the model but does not activate the window.
    assertEquals(BeToolWindowState.Visible, state.valueOrNull)
    assertTrue(toolWindow.isVisible && !toolWindow.isActive)
    toolWindow.activate(null, true, false)
    assertTrue(toolWindow.isActive)
    // Activating another window takes activity from the first one, which stays visible.
    other.activate(null, true, false)
    assertTrue(toolWindow.isVisible && !toolWindow.isActive && other.isActive)
    // Setting Hidden in the model both hides and deactivates the window.
    state.set(BeToolWindowState.Hidden)
    assertFalse(toolWindow.isVisible || toolWindow.isActive)
    // hide writes Hidden back into that window's model.
    other.hide(null)
    assertEquals(BeToolWindowState.Hidden, models.getValue("other").state.valueOrNull)
  }

  @Test
  fun `making it unavailable hides it`() {
    val toolWindow = toolWindow("available")
    toolWindow.show(null)
    // setAvailable(false) on a shown window also makes it invisible.
    toolWindow.setAvailable(false)
    assertFalse(toolWindow.isAvailable)
    assertFalse(toolWindow.isVisible)
  }

  @Test
  fun `the icon model is made from the icon and reset when the icon changes`() {
    val toolWindow = toolWindow("icon")
    assertNull(toolWindow.iconModel)
    val red = Square(2, Color.RED)
    toolWindow.setIcon(red)
    val redModel = toolWindow.iconModel!!
    // A 2 by 2 red square gives four ARGB pixels, each Color.RED.rgb.
    assertArrayEquals(IntArray(4) { Color.RED.rgb }, redModel.argb)
    toolWindow.setIcon(red)
    // Setting the same icon object again keeps the same model instance, while the 3 by 3 blue
    // square builds a new one.
    assertSame(redModel, toolWindow.iconModel)
    toolWindow.setIcon(Square(3, Color.BLUE))
    assertEquals(3, toolWindow.iconModel!!.width)
  }

  @Test
  fun `the title is the selected content's`() {
    // The selected content is "first", so the title is "first" rather than the model's "Title of
    // title".
    assertEquals("first", toolWindow("title").title)
  }

  @Test
  fun `tab actions replace the previous ones`() {
    val toolWindow = toolWindow("tabs")
    // Three distinct anonymous actions, destructured from a list.
    val (a, b, c) = List(3) { object : AnAction() {} }
    toolWindow.setTabActions(a, b)
    toolWindow.setTabActions(c)
    // After the second call, only c is left in the west action group.
    assertArrayEquals(arrayOf(c), toolWindow.getWestActionGroup().getChildActionsOrStubs())
  }
}
