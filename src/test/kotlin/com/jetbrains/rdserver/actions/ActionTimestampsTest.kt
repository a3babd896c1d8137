/*
 * Checks that the status bar and port forwarding suggestion timestamps resolve their ids to stored
 * data. The status bar's data names the session's project and the editor registered under the id.
 * The suggestion's data is the suggestion stored under its id. Unknown or null ids give no editor,
 * or no suggestion at all.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ActionTimestampsTest {
  private val lifetime = LifetimeDefinition()
  /**
   * One project session for project shop on client c1. It and its application session share one
   * lifetime, and every test uses it.
   */
  private val session = RemoteProjectSessionImpl(RemoteAppSessionImpl(ClientId("c1"), lifetime), Project("shop"), lifetime)

  private fun editor(name: String) = object : FileEditor {
    override fun getName() = name
  }

  @Test
  fun `status bar data names the session's project and the editor of the id`() {
    val editors = BackendFileEditorHost.getInstance(session)
    editors.addEditor(editor("Cart.kt"))
    // The second editor's id is kept, so the test shows that an id picks its own editor, not
    // simply the first one added.
    val id = editors.addEditor(editor("Order.kt"))
    val statusBar = StatusBarTimestamp(session, id).getData()!!
    assertEquals("shop", statusBar.project.name)
    assertEquals("Order.kt", statusBar.currentEditor?.name)
  }

  @Test
  fun `suggestion data is the suggestion stored under the id`() {
    PortForwardingSessionUtils.addSuggestion(PortForwardingSuggestion(3000))
    // As with the editors, the later suggestion's id must resolve to 8080, not to the earlier
    // 3000.
    val id = PortForwardingSessionUtils.addSuggestion(PortForwardingSuggestion(8080))
    assertEquals(8080, SuggestionTimestamp(id).getData()?.suggestedHostPort)
  }

  @Test
  fun `unknown ids give no editor or suggestion`() {
    BackendFileEditorHost.getInstance(session).addEditor(editor("Cart.kt"))
    // After a single addition, id 2 is expected to match no editor, while getData still returns
    // status bar data, only without an editor.
    assertNull(StatusBarTimestamp(session, RdFileEditorId(2)).getData()!!.currentEditor)
    assertNull(StatusBarTimestamp(session, null).getData()!!.currentEditor)
    // A fresh random UUID is expected to match no stored suggestion.
    assertNull(SuggestionTimestamp(UUID.randomUUID()).getData())
  }
}
