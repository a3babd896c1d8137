// The example: does the host's part (a project, a client's app and project sessions) and runs one job on the given input.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlin.system.exitProcess

/**
 * Initialised on first access, in declaration order: the lifetime first because both sessions take
 * it, and the project session after the app session and project it needs. Every job shares these
 * same instances.
 */
object Host {
  val lifetime = LifetimeDefinition()
  val project = Project("demo")
  val appSession = RemoteAppSessionImpl(ClientId("guest-1"), lifetime)
  val projectSession = RemoteProjectSessionImpl(appSession, project, lifetime)
}

/**
 * The key is the first command-line word, and each function receives the remaining arguments.
 */
val jobs: Map<String, (List<String>) -> Unit> = mapOf(
  "wires" to ::wires,
  "port-filters" to ::portFilters,
  "port-validate" to ::portValidate,
  "process-info" to ::processInfo,
  "highlighter-diff" to ::highlighterDiff,
  "session-events" to ::sessionEvents,
  "session-start" to ::sessionStart,
  "traced-connect" to ::tracedConnect,
  "ssh-agent" to ::sshAgent,
  "lux-remove" to ::luxRemove,
  "status-bar" to ::statusBar,
  "suggestion" to ::suggestion,
  "action-dump" to ::actionDump,
  "action-component" to ::actionComponent,
  "console-filters" to ::consoleFilters,
  "cef-query" to ::cefQuery,
  "cef-resource" to ::cefResource,
  "quick-doc" to ::quickDoc,
  "quick-doc-session" to ::quickDocSession,
  "tool-window" to ::toolWindow,
  "tool-window-mode" to ::toolWindowMode,
  "undo-spy" to ::undoSpy,
  "swing-model" to ::swingModel,
  "swing-click" to ::swingClick,
  "combo-model" to ::comboModel,
  "new-item-panel" to ::newItemPanel,
  "lux-bind" to ::luxBind,
  "lux-transfer" to ::luxTransfer,
  "remote-settings" to ::remoteSettings,
  "popup-chooser" to ::popupChooser,
  "popup-filter" to ::popupFilter,
  "popup" to ::popup,
  "balloon" to ::balloon,
  "mod-command" to ::modCommand,
  "alt-enter" to ::altEnter,
)

/** Runs a job that reaches a hidden string table or method lookup, and tells where it stopped. */
fun stops(job: () -> Unit) {
  try {
    job()
    // Printed only when the job returns without throwing.
    println("finished")
  }
  catch (e: Throwable) {
    // The innermost cause is reported: a RuntimeException wrapping an IllegalStateException
    // reports IllegalStateException.
    val cause = generateSequence(e) { it.cause }.last()
    // Stack traces are searched from the innermost cause outward, taking the first frame in a
    // com.jetbrains.rdserver class; if there is none, the line prints "null:null".
    val frame = generateSequence(e) { it.cause }.toList().asReversed().asSequence().flatMap { it.stackTrace.asSequence() }
      .firstOrNull { it.className.startsWith("com.jetbrains.rdserver") }
    println("stops: ${cause.javaClass.simpleName} at ${frame?.fileName}:${frame?.lineNumber}")
  }
}

fun main(args: Array<String>) {
  // With no arguments, firstOrNull gives null, and no String key matches null, so the job list is
  // printed.
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    println("jobs: " + jobs.keys.joinToString(" "))
    exitProcess(2)
  }
  // Exit code 0 follows every job that returns, including one whose failure stops caught and
  // printed.
  job(args.drop(1))
  exitProcess(0)
}
