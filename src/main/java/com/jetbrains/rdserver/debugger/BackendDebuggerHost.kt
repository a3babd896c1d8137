package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  /** Whether the client's debugger is shown through lux components: the host's registry turns it on. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = Registry.`is`("rdserver.debugger.lux")
}
