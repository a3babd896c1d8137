/*
 * Gives each client application session one popup host model, kept as a service of that session
 * and looked up through getInstance.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.BePopupHostModel
import com.jetbrains.rd.platform.util.idea.LifetimedService

/** The popups and balloons that a client's session shows. */
class BackendPopupModelHost : LifetimedService() {
  val uiModel = BePopupHostModel()

  companion object {
    // The !! throws if the session has no BackendPopupModelHost service registered.
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.getService(BackendPopupModelHost::class.java)!!
  }
}
