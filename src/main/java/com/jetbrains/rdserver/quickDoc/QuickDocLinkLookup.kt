/*
 * Follows a link clicked inside quick documentation by resolving the URL against the current
 * target pointer. Only a link that resolves to a new documentation request produces element info,
 * built from that request's target pointer and presentation.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.impl.InternalLinkResult
import com.intellij.platform.backend.documentation.impl.handleLink
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.CoroutineScope

internal class QuickDocLinkLookup(
  private val host: BackendEditorMouseHoverPopupHost,
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val url: String,
) {

  suspend operator fun invoke(scope: CoroutineScope): QuickDocElementInfo? {
    // Any result other than InternalLinkResult.Request yields null, so the client receives no new
    // element info.
    when (val result = handleLink(targetPointer, url)) {
      is InternalLinkResult.Request -> {
        val newTargetPointer = result.request.targetPointer
        val newTargetPresentation = result.request.presentation

        return host.computeQuickDocElementInfo(scope, newTargetPointer, newTargetPresentation)
      }

      else -> return null
    }
  }
}
