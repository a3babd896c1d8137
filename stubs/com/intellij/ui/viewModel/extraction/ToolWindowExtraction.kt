// Stand-in for the host's tool window extraction: how a client gets a tool window, as plug-ins declare it.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode {
  DISABLE, MIRROR, FALLBACK, PER_CLIENT, UNSUPPORTED, PROJECTOR_INSTANCING, PROJECTOR_STEALING;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}

/** A plug-in's declared mode of its tool window. */
class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    val EP_NAME: ExtensionPointName<ToolWindowExtractorEP> = ExtensionPointName.create("com.intellij.toolWindowExtractorMode")
  }
}

/** A plug-in's extractor of tool windows' view models for clients. */
interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode

  fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<ToolWindowViewModelExtractor> = ExtensionPointName.create("com.intellij.toolWindowViewModelExtractor")
  }
}

/** A factory of tool windows that clients get per client, from view models. */
interface ViewModelToolWindowFactory : ToolWindowFactory
