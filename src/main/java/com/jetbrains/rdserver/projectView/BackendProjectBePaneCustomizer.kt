package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

/**
 * Interface to be implemented with [EP_NAME] extension point.
 * It allows to customize the behavior of Project View pane in the backend process.
 */
@ApiStatus.Experimental
interface BackendProjectBePaneCustomizer {
  companion object {
    val EP_NAME: ExtensionPointName<BackendProjectBePaneCustomizer> =
      ExtensionPointName.create("")
  }

  fun isApplicable(pane: AbstractProjectViewPane): Boolean

  val popupActionGroup: String?
    /**
     * Provides a custom popup menu for a project view pane.
     * @return action group id as defined in plugin.xml
     */
    get() = null
}
