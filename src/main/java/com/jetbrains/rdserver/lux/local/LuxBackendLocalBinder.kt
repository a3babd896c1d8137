package com.jetbrains.rdserver.lux.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/**
 * Binds parts of a lux-transferred window locally: a part it accepts is shown by the client as a control of its own
 * instead of being painted. Binders are registered with [EP_NAME].
 */
interface LuxBackendLocalBinder {
  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?

  companion object {
    val EP_NAME: ExtensionPointName<LuxBackendLocalBinder> = ExtensionPointName.create("com.jetbrains.rdserver.luxBackendLocalBinder")
  }
}

enum class AcceptBehavior {
  /** The component is bound, and the components inside it with it. */
  ACCEPT_SKIP_SUBTREE,
  DO_NOT_ACCEPT,
}

/** The local control and the component of the window whose place it takes. */
class BindingInfo(val control: LxLocalBeControl, val hostComponent: JComponent)
