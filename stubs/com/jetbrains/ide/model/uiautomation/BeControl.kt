// Stand-in for the generated UI-automation models: the base of every control the client shows.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

abstract class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(false)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Int>()
  val margin = Property<BeMargin?>(null)
  val border = Property<BeBorder?>(null)
  val preferredSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val customShortcuts = mutableListOf<BeCustomShortcut>()
  val doubleClick = Signal<Unit>()
}
