// Stand-in for the host's documentation API: targets that plug-ins document, found at an offset or by a link.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile

class DocumentationResult private constructor(val html: String) {
  companion object {
    fun documentation(html: String): DocumentationResult = DocumentationResult(html)
  }
}

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>

  fun computePresentation(): TargetPresentation

  fun computeDocumentation(): DocumentationResult?
}

/** Finds the targets documented at an offset of a file. */
interface DocumentationTargetProvider {
  fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget>

  companion object {
    val EP_NAME: ExtensionPointName<DocumentationTargetProvider> = ExtensionPointName.create("com.intellij.platform.backend.documentation.targetProvider")
  }
}

/** Resolves a link of a target's documentation to another target. */
interface DocumentationLinkHandler {
  fun resolveLink(target: DocumentationTarget, url: String): DocumentationTarget?

  companion object {
    val EP_NAME: ExtensionPointName<DocumentationLinkHandler> = ExtensionPointName.create("com.intellij.platform.backend.documentation.linkHandler")
  }
}
