// Jobs of the actions, filters, browser, quick documentation, tool window and undo folders.
package example

import com.intellij.model.Pointer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.intellij.ui.content.ContentFactory
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.rd.ide.model.ActionComponentRequest
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendActionConverter
import com.jetbrains.rdserver.actions.BackendAsyncActionHost
import com.jetbrains.rdserver.actions.BackendComponentAction
import com.jetbrains.rdserver.actions.dumpUpdateSessionCaches
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.quickDoc.BackendEditorMouseHoverPopupHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindow
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import com.jetbrains.rdserver.undo.BackendUndoSpy
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import kotlinx.coroutines.runBlocking

/** Runs a job whose stop comes on a host thread, as that thread's failure, and tells where it stopped. */
private fun stopsOnHostThread(job: () -> Unit) = stops {
  val failure = CompletableFuture<Throwable>()
  val hostThreads = object : ThreadGroup("host") {
    override fun uncaughtException(thread: Thread, e: Throwable) {
      failure.complete(e)
    }
  }
  Thread(hostThreads, job).apply { start() }.join()
  throw failure.get(10, TimeUnit.SECONDS)
}

private class NamedEditor(private val name: String) : FileEditor {
  override fun getName(): String = name
}

/** status-bar <editor name>... <editor id> : opens the editors for the client, then asks for the status bar of the editor of the id. */
fun statusBar(args: List<String>) {
  val editors = BackendFileEditorHost.getInstance(Host.projectSession)
  args.dropLast(1).forEach { println("opened ${it}: id ${editors.addEditor(NamedEditor(it)).value}") }
  val statusBar = StatusBarTimestamp(Host.projectSession, RdFileEditorId(args.last().toInt())).getData()!!
  println("status bar of project ${statusBar.project.name}, editor ${statusBar.currentEditor?.name ?: "none"}")
}

/** suggestion <host port>... : the suggestions given to the client, each asked for by its id, then an unknown id. */
fun suggestion(args: List<String>) {
  for (port in args) {
    val id = PortForwardingSessionUtils.addSuggestion(PortForwardingSuggestion(port.toInt()))
    println("suggestion $id: host port ${SuggestionTimestamp(id).getData()?.suggestedHostPort}")
  }
  println("unknown id: ${SuggestionTimestamp(UUID.randomUUID()).getData() ?: "no suggestion"}")
}

/** action-dump <action id>... : the update session's caches of a group of registered actions (stops). */
fun actionDump(args: List<String>) = stops {
  val group = DefaultActionGroup()
  for (id in args) group.addAll(object : AnAction() {}.also { ActionManager.getInstance().registerAction(id, it) })
  val updateSession = object : SuspendingUpdateSessionInternal {
    override suspend fun presentation(action: AnAction) = Presentation(ActionManager.getInstance().getId(action))
    override fun visitCaches(visitor: (AnAction, String, Any?) -> Unit) =
      group.getChildActionsOrStubs().forEach { visitor(it, "presentation", Presentation(ActionManager.getInstance().getId(it))) }
  }
  val converter = BackendActionConverter(Host.appSession)
  runBlocking { println(dumpUpdateSessionCaches(updateSession, Host.appSession, converter, BackendActionConverter.Options(true), group)) }
}

private class Greeting(val place: String) : BeControl() {
  override fun toString(): String = "greeting at $place"
}

/** action-component <action id> <place> : the client asks for the component of an action; only "greet" makes one. */
fun actionComponent(args: List<String>) {
  ActionManager.getInstance().registerAction("greet", object : AnAction(), BackendComponentAction {
    override fun createComponent(lifetime: Lifetime, place: String) = Greeting(place)
  })
  val host = Host.appSession.getService(BackendAsyncActionHost::class.java)
  val component = runBlocking { host.getComponent(Host.lifetime, ActionComponentRequest(args[0], args.getOrElse(1) { "toolbar" })) }
  println("component of ${args[0]}: ${component ?: "none"}")
}

/** console-filters <text> : the client asks for the console filters' highlighters of a text (stops). */
fun consoleFilters(args: List<String>) = stops {
  BackendConsoleFilterHost(Host.projectSession)
  val highlighters = Host.projectSession.protocolModel.filterProviderModel.applyFilter.start(Host.lifetime, ApplyFilterContext(args[0], FilterKind.All))
  println(runBlocking { highlighters.await() })
}

/** cef-query <request> : a page's query through the backend's message router (stops). */
fun cefQuery(args: List<String>) = stops {
  val router = BackendCefMessageRouter(null)
  runBlocking { println(router.handleQuery({ 1 }, RdCefQuery(1, args.getOrElse(0) { "" }, false, RdCefFrame("main", "about:blank")))) }
}

/** cef-resource : the browser's handler of resources through the backend (stops). */
fun cefResource(args: List<String>) = stops { BackendDefaultCefResourceHandler() }

/** Documents the words of plain text: each word's target tells how often it occurs; links "word:<word>" lead to another word. */
private class WordTarget(val text: String, val word: String) : DocumentationTarget {
  override fun createPointer(): Pointer<out DocumentationTarget> = Pointer { this }
  override fun computePresentation() = TargetPresentation(word)
  override fun computeDocumentation() =
    DocumentationResult.documentation("<b>$word</b>: ${Regex("\\b${Regex.escape(word)}\\b").findAll(text).count()} occurrence(s)")
}

private object WordDocumentation : DocumentationTargetProvider, DocumentationLinkHandler {
  override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
    val word = Regex("\\w+").findAll(file.text).firstOrNull { offset in it.range } ?: return emptyList()
    return listOf(WordTarget(file.text, word.value))
  }

  override fun resolveLink(target: DocumentationTarget, url: String): DocumentationTarget? {
    val text = (target as? WordTarget)?.text ?: return null
    val word = url.removePrefix("word:")
    return if (url.startsWith("word:") && Regex("\\b${Regex.escape(word)}\\b").containsMatchIn(text)) WordTarget(text, word) else null
  }
}

/** The quick-doc host of the client's project session, preloaded with the session's services as the plug-in declares. */
private fun quickDocHost(): BackendEditorMouseHoverPopupHost {
  DocumentationTargetProvider.EP_NAME.registerExtension(WordDocumentation)
  DocumentationLinkHandler.EP_NAME.registerExtension(WordDocumentation)
  RemoteProjectSessionImpl.PRELOADED_SERVICES.registerExtension(BackendEditorMouseHoverPopupHost::class.java)
  runBlocking { Host.projectSession.preloadServices(this) }
  return Host.projectSession.getService(BackendEditorMouseHoverPopupHost::class.java)
}

/** quick-doc <text> <offset> <link>... : the client's quick doc of the word at the offset in its editor, then of the links it follows. */
fun quickDoc(args: List<String>) {
  val host = quickDocHost()
  val editors = BackendEditorHost.getInstance(Host.appSession)
  val editorId = editors.openEditor(Host.project, DocumentImpl(args[0], true))
  val session = host.getQuickDocSession(editors.tryGetOwnRemoteEditor(editorId)!!, editorId, args[1].toInt())
  if (session == null) {
    println("nothing documented at ${args[1]}")
    return
  }
  runBlocking {
    println("session of ${session.presentableText}")
    println("info: ${session.elementInfo.start(Host.lifetime, Unit).await()}")
    for (link in args.drop(2)) println("link $link: ${session.followLink.start(Host.lifetime, link).await()}")
  }
}

/** quick-doc-session <text> <offset> : the client asks through the protocol to start a quick-doc session (stops). */
fun quickDocSession(args: List<String>) = stopsOnHostThread {
  quickDocHost()
  val editorId = BackendEditorHost.getInstance(Host.appSession).openEditor(Host.project, DocumentImpl(args[0], true))
  Host.projectSession.protocolModel.quickDocHostModel.startQuickDocSession.start(Host.lifetime, SessionRequest(editorId, args[1].toInt()))
}

/** The factory of the example's notes tool window: one content, a label with the text of the notes. */
class NotesToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    contentsCreated++
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel("notes of ${project.name}"), "Notes", false))
  }

  companion object {
    var contentsCreated = 0
  }
}

/** tool-window <id> <step>... : a client's tool window, made by the example's factory, through steps of the client and of the host. */
fun toolWindow(args: List<String>) {
  ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP(args[0], NotesToolWindowFactory::class.java.name))
  Host.project.registerService(ToolWindowManager::class.java, BackendServerToolWindowManager())
  val model = BeToolWindow(BeToolWindowTitle(args[0]), BeToolWindowPosition.Right, sideTool = false, canCloseContents = true)
  val manager = ToolWindowManager.getInstance(Host.project) as BackendServerToolWindowManager
  val toolWindow = manager.registerToolWindow(Host.projectSession, args[0], model, Host.lifetime)
  fun report(step: String, window: BackendToolWindow) = println("$step: visible ${window.isVisible}, active ${window.isActive}, " +
                                                                "available ${window.isAvailable}, contents made ${NotesToolWindowFactory.contentsCreated}")
  println("stripe title ${toolWindow.stripeTitle}")
  report("registered", toolWindow)
  for (step in args.drop(1)) {
    when {
      step == "content" -> toolWindow.contentManager
      step == "title" -> println("title ${toolWindow.title}")
      step == "show" -> toolWindow.show(null)
      step == "hide" -> toolWindow.hide(null)
      step == "activate" -> toolWindow.activate(null, true, true)
      step == "unavailable" -> toolWindow.setAvailable(false)
      step == "available" -> toolWindow.setAvailable(true)
      step.startsWith("client:") -> model.state.set(BeToolWindowState.valueOf(step.removePrefix("client:")))
      else -> error("unknown step $step")
    }
    report(step, toolWindow)
  }
}

/** tool-window-mode <id> : how the client gets the tool window of the id (stops). */
fun toolWindowMode(args: List<String>) = stops { println(BackendToolWindowModeProvider.getBackendToolWindowMode(args[0], Host.projectSession)) }

/** undo-spy : a command starts in the project, for the patch engines of the clients (stops). */
fun undoSpy(args: List<String>) = stops {
  ClientSessionsUtil.registerSession(Host.appSession)
  BackendUndoSpy(Host.project).commandStarted(Host.project, UndoConfirmationPolicy.DEFAULT)
}
