package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/**
 * The project's undo manager on the backend: knows when it is undoing or redoing at a client's request.
 */
class BackendUndoManager(private val project: Project) : UndoManager() {
  @Volatile
  var isUndoInProgress = false
    private set
  @Volatile
  var isRedoInProgress = false
    private set
  @Volatile
  var isFrontendRequestProcessing = false
    private set

  /** Undoes or redoes, through [action], what a client asked to. */
  fun processFrontendRequest(isUndo: Boolean, action: () -> Unit) {
    isFrontendRequestProcessing = true
    if (isUndo) isUndoInProgress = true else isRedoInProgress = true
    try {
      action()
    }
    finally {
      isUndoInProgress = false
      isRedoInProgress = false
      isFrontendRequestProcessing = false
    }
  }

  /** The id by which the client knows the referenced document's file. */
  fun getFileId(session: ClientAppSession, reference: DocumentReference): RdFileId? = reference.file?.bind(session)
}
