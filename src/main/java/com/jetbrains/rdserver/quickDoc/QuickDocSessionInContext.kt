/*
 * Runs a link lookup for the target pointer and URL while keeping the calling client's identity in
 * the coroutine context.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class QuickDocSessionInContext(
  private val host: BackendEditorMouseHoverPopupHost,
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val url: String,
) {

  suspend operator fun invoke(scope: CoroutineScope): QuickDocElementInfo? {
    // The ClientId is read before withContext and installed as a context element. The lookup then
    // keeps this client's identity even when it suspends and resumes on other threads.
    val clientId = ClientId.current
    return withContext(clientId.asContextElement()) {
      QuickDocLinkLookup(host, targetPointer, url).invoke(this)
    }
  }
}
