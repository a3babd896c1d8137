// Stand-in for the host's undo manager of a project and its undoable actions.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface DocumentReference {
  val file: VirtualFile?
}

interface UndoableAction {
  val affectedDocuments: Array<DocumentReference>?
  val isGlobal: Boolean
}

abstract class UndoManager {
  companion object {
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)!!
  }
}
