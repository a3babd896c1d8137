// Stand-in for the generated lux protocol models.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.Property
import java.awt.Rectangle

/** A control shown by the client in place of a part of a lux-transferred window. */
class LxLocalBeControl(val control: BeControl)

/** A lux-transferred window: its last painted frame (PNG) and the local controls with their bounds in it. */
class LxControl : BeControl() {
  val frame = Property<ByteArray?>(null)
  val localControls = LinkedHashMap<LxLocalBeControl, Rectangle>()
}
