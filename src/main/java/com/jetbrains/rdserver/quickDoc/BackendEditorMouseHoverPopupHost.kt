/*
 * Finds the documentation target at an offset in an editor's file and wraps it in a
 * QuickDocSession model whose element-info and follow-link calls are answered later. The target
 * comes from the first DocumentationTargetProvider extension that yields one. The session keeps a
 * pointer to the target. Each request from the session launches a coroutine in the service's
 * lifetime scope under the client's id, which completes an RdTask with the lookup's result.
 * computeQuickDocElementInfo turns a pointer and a presentation into that info, computing the HTML
 * on the default dispatcher.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeWithMe.asContextElement
import com.intellij.model.Pointer
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HoverTooltip
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal val logger = logger<BackendEditorMouseHoverPopupHost>()

/**
 * Quick documentation for a client in a project: opens the client's sessions of the targets documented in its editors,
 * and answers a session's requests for its target's info and for the targets its links lead to.
 */
class BackendEditorMouseHoverPopupHost(val session: ClientProjectSession) : LifetimedService() {
  val project: Project get() = session.project

  init {
    BackendEditorMouseHoverPopupHostSetup(this)()
  }

  fun getQuickDocSession(editor: Editor, editorId: TextControlId, offset: Int): QuickDocSession? {
    // Without a PSI file for the document there is no session; null also comes back when no
    // provider finds a target.
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    return findTarget(file, offset)?.let(::createQuickDocSession)
  }

  fun getHoverTooltip(editor: Editor, file: PsiFile, offset: Int): HoverTooltip? =
    findTarget(file, offset)?.let { HoverTooltip(createQuickDocSession(it)) }

  suspend fun computeQuickDocElementInfo(
    scope: CoroutineScope,
    targetPointer: Pointer<out DocumentationTarget>,
    presentation: TargetPresentation,
  ): QuickDocElementInfo? {
    val target = targetPointer.dereference() ?: return null
    // Runs as a child of the given scope on Dispatchers.Default, so cancelling the scope cancels
    // it; when there is no documentation, the HTML is null.
    val documentation = scope.async(Dispatchers.Default) { target.computeDocumentation() }.await()
    return QuickDocElementInfo(presentation.presentableText, documentation?.html)
  }

  // Providers are asked lazily in extension order; the first one that returns any target wins, and
  // only its first target is used.
  private fun findTarget(file: PsiFile, offset: Int): DocumentationTarget? =
    DocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.documentationTargets(file, offset).firstOrNull() }

  private fun createQuickDocSession(target: DocumentationTarget): QuickDocSession {
    val pointer = target.createPointer()
    return QuickDocSession(target.computePresentation().presentableText).also { quickDoc ->
      quickDoc.elementInfo.set { _, _ -> answer { QuickDocInfoLookup(this, pointer, target)(it) } }
      quickDoc.followLink.set { _, url -> answer { QuickDocSessionInContext(this, pointer, url)(it) } }
    }
  }

  private fun answer(lookup: suspend (CoroutineScope) -> QuickDocElementInfo?): RdTask<QuickDocElementInfo?> {
    val task = RdTask<QuickDocElementInfo?>()
    // Terminating the service's lifetime cancels pending lookups; the client-id context makes each
    // lookup run as that client, and the task is returned before it is set.
    serviceLifetime.coroutineScope.launch(session.clientId.asContextElement()) { task.set(lookup(this)) }
    return task
  }
}
