// Stand-in for the rd platform's patch engine: collects the patches of a change session until it is closed.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatchItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred

class RdPatchEngine {
  class PatchSession internal constructor(val details: String, val reason: ChangeReason) {
    val items = CopyOnWriteArrayList<RdPatchItem>()
    private val completed = CompletableDeferred<Unit>()

    fun pushChange(item: RdPatchItem) {
      items.add(item)
    }

    suspend fun awaitCompleted() = completed.await()

    internal fun complete() = completed.complete(Unit)
  }

  class SessionToken internal constructor(val session: PatchSession)

  @Volatile
  var currentSession: PatchSession? = null
    private set

  val currentChangeScope: PatchSession get() = checkNotNull(currentSession) { "no open patch session" }

  /** Opens a session that collects the changes; [closePrevious] closes the one still open first. */
  fun openAccumulatingSession(closePrevious: Boolean, details: String, reason: ChangeReason, commandClass: Class<*>?,
                              session: ClientAppSession): SessionToken {
    if (closePrevious) closeCurrentSession(details)
    return SessionToken(PatchSession(details, reason).also { currentSession = it })
  }

  fun closeCurrentSession(details: String) {
    currentSession?.complete()
    currentSession = null
  }
}
