/*
 * Wraps one documentation target and its pointer. Invoking it computes the target's presentation
 * and passes it, with the pointer and the caller's scope, to the host to build the element info
 * for the client.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.CoroutineScope

internal class QuickDocInfoLookup(
  private val host: BackendEditorMouseHoverPopupHost,
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val target: DocumentationTarget,
) {

  suspend operator fun invoke(scope: CoroutineScope): QuickDocElementInfo? {
    val presentation = target.computePresentation()
    return host.computeQuickDocElementInfo(scope, targetPointer, presentation)
  }
}
