// Stand-in for the host's handling of a documentation link: the link handlers resolve it to a target to show.
package com.intellij.platform.backend.documentation.impl

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation

class DocumentationRequest(val targetPointer: Pointer<out DocumentationTarget>, val presentation: TargetPresentation)

sealed class InternalLinkResult {
  class Request(val request: DocumentationRequest) : InternalLinkResult()
  object CannotResolve : InternalLinkResult()
}

suspend fun handleLink(targetPointer: Pointer<out DocumentationTarget>, url: String): InternalLinkResult {
  // The host reports a pointer that no longer dereferences as InvalidTarget, a result this stub
  // lacks.
  val target = targetPointer.dereference() ?: return InternalLinkResult.CannotResolve
  val resolved = DocumentationLinkHandler.EP_NAME.extensionList.firstNotNullOfOrNull { it.resolveLink(target, url) }
                 ?: return InternalLinkResult.CannotResolve
  return InternalLinkResult.Request(DocumentationRequest(resolved.createPointer(), resolved.computePresentation()))
}
