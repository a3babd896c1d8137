package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** Keeps models in step with their components' properties while the track options ask for it and the lifetime lives. */
object ComponentPropertiesTrackerUtil {
  private val DEFAULT_PROPERTIES = setOf("enabled", "focusable", JComponent.TOOL_TIP_TEXT_KEY)

  /** Gives the model the component's visibility, enabled and focusable state and tooltip, and keeps them in step. */
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, beControl: BeControl, lifetime: Lifetime) {
    beControl.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return
    val propertyListener = PropertyChangeListener { if (it.propertyName in DEFAULT_PROPERTIES) beControl.initDefaultProperties(component) }
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = beControl.initDefaultProperties(component)
      override fun componentHidden(e: ComponentEvent) = beControl.initDefaultProperties(component)
    }
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener(propertyListener)
      component.addComponentListener(visibilityListener)
    }, {
      component.removePropertyChangeListener(propertyListener)
      component.removeComponentListener(visibilityListener)
    })
  }

  /** Calls the handler with the value of the component's client property [name], now and on each change. */
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(component.getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { handler(it.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }, { component.removePropertyChangeListener(name, listener) })
  }
}
