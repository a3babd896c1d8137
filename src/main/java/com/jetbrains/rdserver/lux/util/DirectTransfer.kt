package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Component
import javax.swing.JComponent

private const val DIRECT_TRANSFER_KEY = "lux.directTransferAdapter"

/**
 * Transfers a host component to the client through lux, for the lifetime: its window is painted for the client and the
 * parts that local binders accept are shown as controls of their own. Data is looked up through [dataContextComponent].
 */
fun createDirectTransferComponent(lifetime: Lifetime, session: ClientAppSession, component: JComponent,
                                  dataContextComponent: JComponent? = null): BeControl {
  val adapter = LuxComponentAdapter(lifetime, session, component, dataContextComponent)
  lifetime.bracketIfAlive({ component.putClientProperty(DIRECT_TRANSFER_KEY, adapter) }, { component.putClientProperty(DIRECT_TRANSFER_KEY, null) })
  adapter.bind()
  return adapter.control
}

/** Whether the component, or a component it is inside, is transferred directly. */
val Component.isUnderDirectTransfer: Boolean
  get() = generateSequence(this) { it.parent }.any { (it as? JComponent)?.getClientProperty(DIRECT_TRANSFER_KEY) != null }
