/*
 * Registers backend handlers for two quick documentation requests in the session's protocol model:
 * starting a quick-doc session and computing a hover tooltip. Both handlers follow the same path.
 * They look up the client's editor and its PSI file, run the host's computation in a non-blocking
 * read action, and return an RdTask that is filled on the UI thread. If either lookup fails, the
 * handler returns a task already completed with null instead of scheduling any work.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HoverTooltip
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable

internal class BackendEditorMouseHoverPopupHostSetup(private val host: BackendEditorMouseHoverPopupHost) {

  /**
   * Installs both handlers on the quick-doc model, so it must run once the session's protocol
   * model exists.
   */
  operator fun invoke() {
    val model = host.session.protocolModel.quickDocHostModel

    model.startQuickDocSession.set { lifetime, request -> startSessionHandler(lifetime, request) }
    model.calcHoverTooltip.set { lifetime, request -> hoverTooltipHandler(lifetime, request) }
  }

  private fun startSessionHandler(lifetime: Lifetime, request: SessionRequest): RdTask<QuickDocSession?> {
    val (editorId, offset) = request
    // The task is created here so it can be returned right away and completed later by the
    // finishOnUiThread callback.
    val task = RdTask<QuickDocSession?>()
    val backendEditorHost = BackendEditorHost.getInstance(host.session.appSession)
    // An editor id that doesn't resolve to an editor owned by this session gives a completed null
    // result, so the client doesn't wait.
    val editor = backendEditorHost.tryGetOwnRemoteEditor(editorId) ?: return RdTask.fromResult(null)
    val psi = PsiDocumentManager.getInstance(host.project).getPsiFile(editor.document) ?: return RdTask.fromResult(null)

    // The read action runs only after pending documents are committed and indexing has finished.
    // It is cancelled when the request lifetime ends or when the PSI file is no longer valid.
    val ctx = ReadAction.nonBlocking(Callable {
      val timerKey = 24394547022443L
      // The timestamp source is resolved reflectively; the elapsed time is logged below.
      val start = try {
        MethodResolver.resolveMethod(5469342542299223722L, timerKey).invoke(null, *MethodResolver.invocationArgs()) as Long
      } catch (e: InvocationTargetException) {
        // Throws the exception raised inside the reflectively invoked method, not the reflection
        // wrapper, so callers see the real failure.
        throw e.targetException
      }
      val session = host.getQuickDocSession(editor, editorId, offset)
      val end = try {
        MethodResolver.resolveMethod(5469342542299223722L, timerKey).invoke(null, *MethodResolver.invocationArgs()) as Long
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // The difference between the two readings is logged at debug level, with no unit attached.
      logger.debug((end - start).toString())
      session
    }).withDocumentsCommitted(host.project)
      .expireWith(lifetime.createNestedDisposable())
      .expireWhen { !psi.isValid }
      .inSmartMode(host.project)

    // The result is handed to the task on the UI thread under the default modality. The
    // computation itself is submitted to the shared application executor.
    ctx.finishOnUiThread(ModalityState.defaultModalityState()) { task.set(it) }
      .submit(AppExecutorUtil.getAppExecutorService())

    return task
  }

  /**
   * Follows the same steps as startSessionHandler, but asks the host for a hover tooltip at the
   * request's offset.
   */
  private fun hoverTooltipHandler(lifetime: Lifetime, request: SessionRequest): RdTask<HoverTooltip?> {
    val task = RdTask<HoverTooltip?>()
    val backendEditorHost = BackendEditorHost.getInstance(host.session.appSession)
    val editor =
      backendEditorHost.tryGetOwnRemoteEditor(request.editorId) ?: return RdTask.fromResult(null)
    val file = PsiDocumentManager.getInstance(host.project).getPsiFile(editor.document) ?: return RdTask.fromResult(null)

    val ctx = ReadAction.nonBlocking(Callable {
      val timerKey = 18610242572463L
      // The timestamp source is resolved reflectively; the elapsed time is logged below.
      val start = try {
        MethodResolver.resolveMethod(-3376849992520577938L, timerKey).invoke(null, *MethodResolver.invocationArgs()) as Long
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      val tooltip = host.getHoverTooltip(editor, file, request.offset)
      val end = try {
        MethodResolver.resolveMethod(-3376849992520577938L, timerKey).invoke(null, *MethodResolver.invocationArgs()) as Long
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      logger.debug((end - start).toString())
      tooltip
    }).withDocumentsCommitted(host.project)
      .expireWith(lifetime.createNestedDisposable())
      .expireWhen { !file.isValid }
      .inSmartMode(host.project)

    ctx.finishOnUiThread(ModalityState.defaultModalityState()) { task.set(it) }
      .submit(AppExecutorUtil.getAppExecutorService())

    return task
  }
}
