package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.intellij.util.Consumer
import com.intellij.util.Function
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/**
 * The content of a popup shown by the client: the host's component and how the client's model of it is made.
 */
abstract class BePopupContentProvider(val initialContent: JComponent) {
  /** Runs once the popup has closed. */
  var finalRunnable: Runnable? = null

  /** Sets what this kind of content needs of the popup. */
  open fun modifySettings(settings: BePopupSettings) {}

  open fun createContentModel(lifetime: Lifetime, settings: BePopupSettings): BeControl =
    initialContent.toBeModel(TrackOptions(settings.session, conversionContext = BeConversionContext.POPUP), lifetime)
}

/** A chooser's list, table or tree, with what is done with the chosen items; a table's or tree's items may be anything. */
class BeListPopupContentProvider<in T> private constructor(list: JComponent, unit: Unit) : BePopupContentProvider(list) {
  constructor(list: JList<in T>) : this(list, Unit)

  var itemChosenCallBack: Consumer<in @UnsafeVariance T>? = null
  var itemsChosenCallBack: Consumer<in Set<@UnsafeVariance T>>? = null
  var itemChosenRunnable: Runnable? = null
  var itemSelectedCallback: Consumer<in @UnsafeVariance T>? = null
  var namerForFiltering: Function<in @UnsafeVariance T, String>? = null
  var filterAlwaysVisible = false
  var autoSelectIfEmpty = true
  var shouldScrollToPreselectedValue = false
  var font: Font? = null
  var closeOnEnter = true
  var autoselectOnMove = false

  /** A chooser takes the focus and can be filtered by typing. */
  override fun modifySettings(settings: BePopupSettings) {
    settings.requestFocus = true
    settings.speedSearchAlwaysShown = filterAlwaysVisible
  }

  companion object {
    operator fun invoke(table: JTable): BeListPopupContentProvider<Any?> = BeListPopupContentProvider(table, Unit)

    operator fun invoke(tree: JTree): BeListPopupContentProvider<Any?> = BeListPopupContentProvider(tree, Unit)
  }
}

/** Content the client is shown through lux, as the host paints it. */
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
  override fun createContentModel(lifetime: Lifetime, settings: BePopupSettings): BeControl =
    createDirectTransferComponent(lifetime, settings.session, initialContent)
}
