// Stand-in for the generated protocol models of a client's tool window.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeToolWindowState { Hidden, Visible, Active }

enum class BeToolWindowPosition { Left, Right }

class BeToolWindowTitle(text: String) {
  val text = Property(text)
}

class BeToolWindow(val title: BeToolWindowTitle, val position: BeToolWindowPosition, val sideTool: Boolean, val canCloseContents: Boolean) {
  val state = OptProperty<BeToolWindowState>()
}
