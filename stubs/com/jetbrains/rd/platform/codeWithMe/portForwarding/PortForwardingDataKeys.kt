// Stand-in for the rd platform's data keys of port forwarding.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.actionSystem.DataKey

object PortForwardingDataKeys {
  val SUGGESTION: DataKey<Suggestion> = DataKey.create("PORT_FORWARDING_SUGGESTION")
}
