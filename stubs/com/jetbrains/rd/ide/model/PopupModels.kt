// Stand-in for the generated protocol models of popups and balloons shown by the client.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeComponentAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

enum class BePosition { Above, Below, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

data class BePopupRelativePoint(val element: UIElementId, val componentAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

sealed class BePopupPositionContext
class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()
class BePopupPositionComponentContext(val relativePoint: BePopupRelativePoint) : BePopupPositionContext()
class BePopupPositionDataContextContext : BePopupPositionContext()
class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val preferredPosition: BePosition? = null) : BePopupPositionContext()
class BePopupPositionEditorContext(val textControlId: TextControlId, val preferredPosition: BePosition? = null) : BePopupPositionContext()
class BePopupPositionEditorGutterContext(val line: Int, val column: Int, val textControlId: TextControlId, val preferredPosition: BePosition?) : BePopupPositionContext()
class BePopupPositionFocusContext : BePopupPositionContext()
class BePopupPositionScreenPointContext(val x: Int, val y: Int, val preferredPosition: BePosition? = null) : BePopupPositionContext()

/** A popup the client shows, with its content, its position and its result. */
class BeAbstractPopup(val content: BeControl, val context: BePopupPositionContext?) : BeControl() {
  var isBound = false
  val result = Property<DialogResult?>(null)
  val loaded = Signal<Unit>()
  val resize = Signal<BeControlSize>()
}

class BeBalloonSettings(val title: String?)

class BeBalloon(val content: BeBehaviorControl, val settings: BeBalloonSettings) {
  val context = Property<BePopupPositionContext?>(null)
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}

/** The popups and balloons of a client's session. */
class BePopupHostModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
  val beBalloons = ViewableMap<Int, BeBalloon>()
}
