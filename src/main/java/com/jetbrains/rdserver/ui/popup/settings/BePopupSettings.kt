/*
 * Collects what a popup shown by a client needs before it appears: its title, toolbars, focus and
 * cancel rules, size, position context, owner and listeners. Builders and content providers write
 * these mutable fields first. Then getBeModel joins the settings with the content provider's model
 * into the client's popup model. It ties that model's bound flag and its cancel result to one
 * lifetime.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

/**
 * What a popup shown by the client is made of: the settings its builder and the popup itself set, and where it is shown.
 */
class BePopupSettings(val session: ClientAppSession) {
  class TitleIcon(val regular: Icon?, val inactive: Icon?)

  var title: String? = null
  /**
   * A val whose icons are both null, so the title icon can't be replaced through this field.
   */
  val titleIcon = TitleIcon(null, null)
  var adText: String? = null
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  var requestFocus = false
  var focusable = true
  var resizable = false
  var movable = false
  var modal = false
  /**
   * A read-only view of modal, for callers that use the is-prefixed name.
   */
  val isModal: Boolean get() = modal
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var minimumSize: Dimension? = null
  var size: Dimension? = null
  var cancelKeyEnabled = true
  /**
   * The Boolean result is nullable, so a callback may answer with no decision as well as true or
   * false.
   */
  var cancelCallback: Computable<Boolean?>? = null
  var cancelOnClickOutside = true
  var cancelOnWindowDeactivation = true
  var cancelOnOtherWindowOpen = false
  var speedSearchAlwaysShown = false
  var speedSearchEmptyText: String? = null
  var ok = false
  var context: BePopupPositionContext? = null
  var owner: Component? = null
  /**
   * A copy-on-write list lets listeners be added while another thread iterates over them, without
   * a concurrent modification failure.
   */
  val popupListeners = CopyOnWriteArrayList<JBPopupListener>()

  /**
   * Each JvmName gives this Java method a name other than set<Property>. The property's generated
   * setter already has that same JVM signature, and the two would otherwise clash.
   */
  @JvmName("setTitleText") fun setTitle(title: String) { this.title = title }
  @JvmName("setAdvertisement") fun setAdText(text: String) { adText = text }
  @JvmName("setFocusRequested") fun setRequestFocus(requestFocus: Boolean) { this.requestFocus = requestFocus }
  @JvmName("setMinimum") fun setMinimumSize(size: Dimension?) { minimumSize = size }
  @JvmName("setSpeedSearchShown") fun setSpeedSearchAlwaysShown(shown: Boolean) { speedSearchAlwaysShown = shown }
  @JvmName("setSpeedSearchEmpty") fun setSpeedSearchEmptyText(text: String?) { speedSearchEmptyText = text }
  @JvmName("setOwnerComponent") fun setOwner(owner: Component?) { this.owner = owner }

  /** The client's model of the popup, with the content's model, bound while [lifetime] lives. */
  internal fun getBeModel(lifetime: Lifetime, popup: BackendBeAbstractPopup, contentProvider: BePopupContentProvider): BeAbstractPopup =
    BeAbstractPopup(contentProvider.createContentModel(lifetime, this), context).also { model ->
      model.isBound = true
      // Clears the bound flag when the lifetime ends, so the model is never left marked bound
      // after it.
      lifetime.onTermination { model.isBound = false }
      // A CANCEL result sent back through the model cancels the host's popup, and any other result
      // is ignored here. The advice stops with the lifetime.
      model.result.advise(lifetime) { if (it == DialogResult.CANCEL) popup.cancel() }
    }
}
