package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import java.awt.Rectangle
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/**
 * Converts a Swing component, with the components inside it, to the model the client shows. A converter is created only
 * for the component it converts: combo boxes and "new item" popup panels have their own; labels become rich texts,
 * buttons buttons, text components text boxes, other containers vertical grids of their children. Every model of a
 * Swing component gets its name as control id, its default properties (tracked as the options say), its border and its
 * size constraints.
 */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl = with(ComponentConverterUtil) {
  val component = this@toBeModel
  @Suppress("UNCHECKED_CAST")
  val model = when (component) {
    is JComboBox<*> -> JComboBoxConverter<Any?>().convert(component as JComboBox<Any?>, trackOptions, lifetime)
    is NewItemSimplePopupPanel -> NewItemSimplePopupPanelConverter().convert(component, trackOptions, lifetime)
    is JLabel -> BeRichText().apply { setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex) }
    is AbstractButton -> component.toBeButton(trackOptions, lifetime)
    is JTextComponent -> BeTextBox().apply { text.set(component.text) }
    is Container -> verticalGrid { component.components.forEach { child -> row { child.toBeModel(trackOptions, lifetime) } } }
    else -> BeGrid(emptyList())
  }
  if (component !is JComponent) return model
  model.controlId.set(component.name ?: "")
  ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, model, lifetime)
  model.withBorder(component, trackOptions.conversionContext).withSizeConstraints(component, trackOptions.conversionContext)
}

/**
 * A button whose click by the client, when model changes are tracked, clicks the component: directly in a
 * modal-window-like context, elsewhere as a synthetic mouse click, as the user's own would come.
 */
private fun AbstractButton.toBeButton(trackOptions: TrackOptions, lifetime: Lifetime): BeButton = with(ComponentConverterUtil) {
  val button = this@toBeButton
  BeButton(BeLabel(false).apply { setTextFrom(button.text, button.foreground, button.displayedMnemonicIndex) }).apply {
    click.advise(lifetime) {
      if (!trackOptions.modelChangeTrack) return@advise
      trackOptions.beforeModelChange?.invoke()
      if (isComponentInModalWindowLikeContext(button)) button.doClick() else button.sendSyntheticClick(1, Rectangle(button.size))
      trackOptions.afterModelChange?.invoke()
    }
  }
}
