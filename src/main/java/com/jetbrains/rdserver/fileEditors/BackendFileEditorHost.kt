package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.RdFileEditorId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The file editors opened for a client in a project, by the id the client knows them by.
 */
class BackendFileEditorHost {
  private val editors = ConcurrentHashMap<RdFileEditorId, FileEditor>()
  private val lastId = AtomicInteger()

  /** Keeps an editor opened for the client and gives its id. */
  fun addEditor(editor: FileEditor): RdFileEditorId = RdFileEditorId(lastId.incrementAndGet()).also { editors[it] = editor }

  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  companion object {
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.getService(BackendFileEditorHost::class.java)!!
  }
}
