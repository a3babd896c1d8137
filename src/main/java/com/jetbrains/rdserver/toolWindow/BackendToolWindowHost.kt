package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor

object BackendToolWindowHost {
  fun flags(): Int? = 0
}

/** The factory of the plug-in's tool window of the id. */
fun findToolWindowFactory(id: String): ToolWindowFactory? =
  ToolWindowEP.EP_NAME.extensionList.firstOrNull { it.id == id }?.getToolWindowFactory()

/** The plug-ins' extractor of the tool window's view model for the client. */
fun findViewModelExtractor(id: String, session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.extensionList.firstOrNull { it.isApplicable(id, session) }
