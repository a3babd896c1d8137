package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import kotlinx.coroutines.CoroutineScope

/**
 * A client's patch engine, which sends the backend's changes to the client, and the scope its work runs in while the
 * client's session lives.
 */
class BackendPatchEngineHost(session: RemoteAppSessionImpl) {
  val engine = RdPatchEngine()
  val scope: CoroutineScope = session.lifetime.coroutineScope

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.getService(BackendPatchEngineHost::class.java)!!
  }
}

fun ClientAppSession.getEngine(): RdPatchEngine = BackendPatchEngineHost.getInstance(this).engine
