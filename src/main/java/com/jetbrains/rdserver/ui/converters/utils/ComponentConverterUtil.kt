/*
 * Translates the state of Swing components into remote UI model controls (BeControl and its text
 * types): visibility, enabled state, focus, tooltip, borders, size constraints and label text with
 * mnemonics. Border and size conversion depend on the BeConversionContext, so the same component
 * can convert differently in a popup, a tree grid or a scroll pane. The BeControl extensions
 * return either the receiver or the result of a DSL call, so callers must keep the returned
 * control. The object also dispatches synthetic clicks through the IDE event queue and checks
 * whether a component sits in a modal or modal-like window.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import java.awt.Color
import java.awt.Component
import java.awt.Insets
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.plaf.UIResource
import org.jetbrains.annotations.Nls

internal object ComponentConverterUtil {
  /**
   * Copies the component's current state once; later changes to the component are not picked up.
   * Invisible components get invisibleState, which defaults to Hidden.
   */
  fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
    return if (isVisible) ControlVisibility.Visible else invisibleState
  }

  /**
   * Empty only when all four sides are zero, so Insets(0, 1, 0, 0) is not empty.
   */
  fun Insets.isEmpty(): Boolean {
    return left == 0 && top == 0 && right == 0 && bottom == 0
  }

  /**
   * All-zero insets add no margin. JBInsets are passed through BeUtil.descale side by side, and
   * plain Insets are used as they are.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    return if (insets.isEmpty()) this
    else {
      withMargin(if (insets is JBInsets)
        BeMarginsBuilder.margin(BeUtil.descale(insets.left), BeUtil.descale(insets.top),
                                BeUtil.descale(insets.right), BeUtil.descale(insets.bottom))
      else
        BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom))
    }
  }

  /**
   * Unlike withMargin, this neither descales nor skips all-zero insets.
   */
  fun Insets.toBeMargin(): BeMargin {
    return BeMarginsBuilder.margin(left, top, right, bottom)
  }

  fun String.toBeLabel(): BeLabel {
    return BeLabel(false).apply {
      text.set(this@toBeLabel)
    }
  }

  /**
   * Toolbars and editor components never get a border. Trees lose it only inside a scroll pane.
   * Any other component loses it only when it is hidden in a tree-grid context.
   */
  private fun doNotConvertBorder(comp: Component, conversionContext: BeConversionContext) : Boolean {
    return when {
      comp is ActionToolbar || comp is EditorComponentImpl -> true
      comp is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      else -> !comp.isVisible && conversionContext == BeConversionContext.TREE_GRID
    }
  }

  /**
   * The skip rules are checked before reading the border, so an excluded component keeps no margin
   * even when it has a border.
   */
  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (doNotConvertBorder(component, conversionContext)) return this
    val border = component.border ?: return this
    when {
      // A titled border keeps its title, uses the left inside inset as an offset, and turns the
      // outside insets into a margin without descaling.
      border is IdeaTitledBorder -> return withBorder(BeTitledBorder(
        border.title,
        border.insideInsets.left,
        border.outsideInsets.toBeMargin()))
      // Status-bar widget borders, plain or icon, fall through to the final return and leave the
      // control unchanged.
      border is NamedBorder && border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() -> Unit
      border is NamedBorder && border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName() -> Unit
      else -> {
        // Insets are measured for this component, and withMargin drops them if all four sides are
        // zero.
        val insets = border.getBorderInsets(component)
        return withMargin(insets)
      }
    }

    return this
  }

  /**
   * Size constraints are carried over only for POPUP and TREE_GRID.
   */
  private fun shouldConvertSizeConstraints(conversionContext: BeConversionContext): Boolean {
    return when (conversionContext) {
      BeConversionContext.POPUP, BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }

  /**
   * Only sizes set explicitly on the component with positive width and height are copied, so a
   * preferred size of 0x20 is ignored. Preferred, max and min are applied in that order, each to
   * the previous result.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl = run {
    if (!shouldConvertSizeConstraints(conversionContext)) return this
    var result = this
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmptySize) {
      result = result.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }
    if (component.isMaximumSizeSet && component.maximumSize.isNotEmptySize) {
      result = result.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }
    if (component.isMinimumSizeSet && component.minimumSize.isNotEmptySize) {
      result = result.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }
    result
  }

  /**
   * The mnemonic is handled first, which sets shortcutIndex on any text control. Only BeRichText
   * and BeLabel also receive the text. Rich text gets the foreground only when it is not a
   * UIResource.
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val stripped = processMnemonic(text, mnemonicIndex)
    when {
      this is BeRichText -> this.text.set(stripped.toRichText(currentForeground.getCustomForeground()))
      this is BeLabel -> this.text.set(stripped)
    }
  }

  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    // A null text becomes an empty string, so a null input still produces an index and a string.
    val stripped = text ?: ""
    // Text with this prefix is passed on unchanged
    if (stripped.startsWith(SKIP_MNEMONIC_PREFIX, ignoreCase = true)) return stripped
    // With a negative mnemonicIndex, UIUtil finds the display index and strips the mnemonic
    // marker. With an explicit index, the text is kept as it is and that index is used.
    val resultingIndex = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(stripped) else mnemonicIndex
    val resultingMnemonic = if (mnemonicIndex < 0) UIUtil.removeMnemonic(stripped) else stripped
    shortcutIndex.set(resultingIndex)
    return resultingMnemonic
  }

  internal fun Color?.getCustomForeground(): Color? {
    return when (this) {
      is UIResource -> null   // It means that color hasn't been specified and we don't need to override it
      else -> this
    }
  }

  /**
   * Falls back from a non-empty controlId to the dataId text, and then to an empty string when
   * neither is set.
   */
  internal fun BeControl.getControlOrDataId(): String {
    return controlId.value.takeIf { it.isNotEmpty() }
           ?: dataId.valueOrNull?.let { it.toString() } ?: ""
  }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: java.awt.Rectangle?) {
    // Without bounds, the click lands at (0, 0) in component coordinates. Otherwise it lands at
    // the center of the bounds.
    val point = bounds?.getCenter() ?: java.awt.Point()
    // The event time is obtained through a reflective call
    val arguments = ReflectiveCalls.arguments()
    val method: Method = ReflectiveCalls.lookupMethod(-7274927767695620537L, 96220135725702L)
    val time = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the invoked method's own exception.
      throw e.targetException
    }

    // Builds a left-button click with clickCount and sends it through IdeEventQueue rather than to
    // the component directly.
    com.intellij.ui.ClickListener.SyntheticClickEvent(
      this, time, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, point.x, point.y, clickCount, false, java.awt.event.MouseEvent.BUTTON1
    ).also {
      com.intellij.ide.IdeEventQueue.getInstance().dispatchEvent(it)
    }
  }

  /**
   * Returns false for null or for a component without a window ancestor. Otherwise it returns true
   * for a modal owner chain, a root pane whose settings-host property is exactly true, or a root
   * pane that has any value under MODAL_LIKE_WINDOW_KEY.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean = run {
    if (component == null) return false
    javax.swing.SwingUtilities.getWindowAncestor(component)?.let { window ->
      isWindowOrItsAncestorModal(window) ||
      (window as? javax.swing.RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true ||
      (window as? javax.swing.RootPaneContainer)?.rootPane?.getClientProperty(MODAL_LIKE_WINDOW_KEY) != null
    } ?: false
  }

  /**
   * Walks up the owner chain recursively until it finds a modal Dialog or a window without an
   * owner.
   */
  internal fun isWindowOrItsAncestorModal(window: java.awt.Window): Boolean = run {
    (window is java.awt.Dialog && window.isModal) || (window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false)
  }

  /**
   * Requires both dimensions to be positive, so zero or negative sizes count as empty.
   */
  private val java.awt.Dimension.isNotEmptySize: Boolean
    get() = width > 0 && height > 0

}
