// Stand-in for the host's tool window factories, their extension point and the tool window manager.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true

  fun init(toolWindow: ToolWindow) {}

  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}

  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A plug-in's tool window: its id and the class of its factory. */
class ToolWindowEP(val id: String, val factoryClass: String) {
  /** The host makes the factory of the plug-in's class. */
  fun getToolWindowFactory(): ToolWindowFactory = Class.forName(factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory

  companion object {
    val EP_NAME: ExtensionPointName<ToolWindowEP> = ExtensionPointName.create("com.intellij.toolWindow")
  }
}

abstract class ToolWindowManager {
  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
  }
}
