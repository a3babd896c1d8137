package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator
import java.awt.BorderLayout

/** The panel around a client's tool window's component. */
class BackendToolwindowHeaderDecorator(val toolWindow: BackendToolWindow) : InternalDecorator() {
  init {
    layout = BorderLayout()
  }
}
