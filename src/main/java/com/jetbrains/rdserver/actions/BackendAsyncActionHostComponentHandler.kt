/*
 * Forwards each component request, called as a function, to the host, which may answer null when
 * no component comes back.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.ActionComponentRequest
import com.jetbrains.rd.util.lifetime.Lifetime

private class BackendAsyncActionHostComponentHandler(private val host: BackendAsyncActionHost) {
  suspend operator fun invoke(lifetime: Lifetime, request: ActionComponentRequest): BeControl? {
    return host.getComponent(lifetime, request)
  }
}
