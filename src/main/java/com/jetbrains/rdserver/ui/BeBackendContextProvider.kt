package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ide.model.BePosition
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.awt.Dimension
import java.awt.Point
import javax.swing.SwingUtilities

/** Where the client shows something that the host shows at a point. */
object BeBackendContextProvider {
  /**
   * At the client's editor when the point is in an editor it shows, at the client's control when the point's component
   * is one, else at the point on the screen (when the component is showing); the size is the shown thing's, unused here.
   */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension?, preferredPosition: BePosition? = null): BePopupPositionContext? {
    val component = point.component ?: return null
    if (component is EditorComponentImpl) {
      return BackendEditorHost.textControlIdForSession(component.editor, session)?.let { BePopupPositionEditorContext(it, preferredPosition) }
    }
    val componentId = ConverterStorage.getComponentId(component, session)
    if (componentId != null) {
      return BePopupPositionComponentContext(BePopupRelativePoint(UIElementId(componentId.toString()), BeComponentAnchor.TOP_LEFT, BeComponentAnchor.TOP_LEFT))
    }
    if (!component.isShowing) return null
    val screenPoint = Point(point.originalPoint).also { SwingUtilities.convertPointToScreen(it, component) }
    return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y, preferredPosition)
  }
}
