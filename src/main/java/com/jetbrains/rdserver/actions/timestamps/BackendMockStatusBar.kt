package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar

/** Stands for the client's status bar in actions' data: the project and the editor the client is in. */
class BackendMockStatusBar(private val project: Project, private val editor: FileEditor?) : StatusBar {
  override fun getProject(): Project = project

  override fun getCurrentEditor(): FileEditor? = editor
}
