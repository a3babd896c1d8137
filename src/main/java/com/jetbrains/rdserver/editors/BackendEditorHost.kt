package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val TEXT_CONTROL_ID = Key.create<TextControlId>("rdserver.textControlId")

/**
 * The editors the backend opened for a client, by the id of the text control the client shows each in.
 */
class BackendEditorHost {
  private val editors = ConcurrentHashMap<TextControlId, Editor>()
  private val lastId = AtomicInteger()

  /** Opens an editor of the document for the client and gives its text control's id. */
  fun openEditor(project: Project, document: Document): TextControlId {
    val editor = EditorFactory.getInstance().createEditor(document, project)
    val id = TextControlId(lastId.incrementAndGet())
    editor.putUserData(TEXT_CONTROL_ID, id)
    editors[id] = editor
    return id
  }

  fun tryGetOwnRemoteEditor(id: TextControlId): Editor? = editors[id]

  companion object {
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)!!

    /** The id of the text control that shows the editor to the session's client, if the backend opened it for that client. */
    fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? =
      editor.getTextControlId()?.takeIf { getInstance(session).tryGetOwnRemoteEditor(it) === editor }
  }
}

/** The id of the client's text control that shows the editor, if the backend opened it for a client. */
fun Editor.getTextControlId(): TextControlId? = getUserData(TEXT_CONTROL_ID)
