// Stand-in for the host's settings pages (configurables) and their extension points.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?

  val isModified: Boolean

  fun apply()

  fun reset() {}

  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }

  interface TopComponentController {
    var componentVisible: Boolean
    var title: String
    var extensionComponent: JComponent?
  }

  companion object {
    /**
     * The host's points hold ConfigurableEP beans that create pages, not pages or page factories
     * as here.
     */
    val APPLICATION_CONFIGURABLE: ExtensionPointName<Configurable> = ExtensionPointName.create("com.intellij.applicationConfigurable")
    val PROJECT_CONFIGURABLE: ExtensionPointName<(Project) -> Configurable> = ExtensionPointName.create("com.intellij.projectConfigurable")
  }
}
