package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool window manager on the backend: the clients' tool windows, each client's own by id. A call acts on
 * the tool windows of the current client; their states go to the clients through their models.
 */
class BackendServerToolWindowManager : ToolWindowManager() {
  private class Registered(val toolWindow: BackendToolWindow, val model: BeToolWindow)

  private val toolWindows = ConcurrentHashMap<Pair<ClientId, String>, Registered>()

  /** Makes and initialises a client's tool window of the id, shown by the model, for as long as the lifetime lives. */
  fun registerToolWindow(session: ClientProjectSession, id: String, model: BeToolWindow, lifetime: Lifetime): BackendToolWindow {
    val toolWindow = BackendToolWindow(id, session, model, findToolWindowFactory(id), lifetime)
    val key = session.clientId to id
    val registered = Registered(toolWindow, model)
    toolWindows[key] = registered
    lifetime.onTermination { toolWindows.remove(key, registered) }
    toolWindow.init()
    return toolWindow
  }

  private fun current(id: String): Registered? = toolWindows[ClientId.current to id]

  /** The host's own tool window of the id. */
  fun getHostToolWindow(id: String): ToolWindow? = toolWindows[ClientId.localId to id]?.toolWindow

  fun isActiveToolWindow(id: String): Boolean = current(id)?.model?.state?.valueOrNull == BeToolWindowState.Active

  fun showToolWindow(id: String) {
    val state = current(id)?.model?.state ?: return
    if (state.valueOrDefault(BeToolWindowState.Hidden) == BeToolWindowState.Hidden) state.set(BeToolWindowState.Visible)
  }

  fun hideToolWindow(id: String, hideSide: Boolean) {
    current(id)?.model?.state?.set(BeToolWindowState.Hidden)
  }

  /** Shows the tool window as the active one; the client's other active one stays visible. */
  fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val activated = current(id) ?: return
    for ((key, registered) in toolWindows) {
      if (key.first == ClientId.current && registered.model.state.valueOrNull == BeToolWindowState.Active) {
        registered.model.state.set(BeToolWindowState.Visible)
      }
    }
    activated.model.state.set(BeToolWindowState.Active)
    if (runnable != null) ApplicationManager.getApplication().invokeLater(runnable)
  }

  fun unregisterToolWindow(id: String) {
    val registered = toolWindows.remove(ClientId.current to id) ?: return
    registered.model.state.set(BeToolWindowState.Hidden)
    Disposer.dispose(registered.toolWindow.disposable)
  }
}
