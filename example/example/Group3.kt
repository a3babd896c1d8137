// Jobs of the UI converters, lux local and util, and options folders.
package example

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.ui.border.IdeaTitledBorder
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlOrDataId
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

private fun printModel(model: BeControl, indent: String = "") {
  val text = when (model) {
    is BeRichText -> model.text.value.parts.joinToString { "'${it.text}'" + (it.foreground?.let { c -> " in $c" } ?: "") } + " mnemonic at ${model.shortcutIndex.value}"
    is BeLabel -> "'${model.text.value}' mnemonic at ${model.shortcutIndex.value}"
    is BeTextBox -> "'${model.text.value}'"
    else -> null
  }
  val properties = listOfNotNull(
    model.getControlOrDataId().takeIf { it.isNotEmpty() }?.let { "id $it" }, text, model.visible.value.toString(),
    "enabled".takeIf { model.enabled.value }, "focusable".takeIf { model.focusable.value }, model.tooltip.value?.let { "tooltip '$it'" },
    model.border.value?.let { "border $it" }, model.margin.value?.let { "margin $it" }, model.preferredSize.value?.let { "preferred $it" },
    model.minSize.value?.let { "min $it" }, model.maxSize.value?.let { "max $it" })
  println("$indent${model.javaClass.simpleName}: ${properties.joinToString()}")
  when (model) {
    is BeGrid -> model.items.forEach { printModel(it, "$indent  ") }
    is BeButton -> printModel(model.content, "$indent  ")
  }
}

/** swing-model <label> <text> <border title> <width>x<height> [default|popup|lux]: a panel with a label and a text field. */
fun swingModel(args: List<String>) {
  val (width, height) = args[3].split('x').map { it.toInt() }
  val field = JTextField(args[1]).apply { name = "field"; toolTipText = "Your text" }
  val panel = JPanel().apply {
    name = "panel"
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = IdeaTitledBorder(args[2], 8, Insets(10, 0, 4, 0))
    preferredSize = Dimension(width, height)
    minimumSize = Dimension(width / 2, height / 2)
    add(JLabel(args[0]).apply { name = "label"; labelFor = field })
    add(field)
  }
  val context = BeConversionContext.valueOf(args.getOrElse(4) { "popup" }.uppercase())
  printModel(panel.toBeModel(TrackOptions(Host.appSession, conversionContext = context), Host.lifetime))
}

/** swing-click <button text>: the client clicks a converted button. */
fun swingClick(args: List<String>) = stops {
  val model = JButton(args.getOrElse(0) { "OK" }).toBeModel(TrackOptions(Host.appSession), Host.lifetime) as BeButton
  model.click.fire()
}

/** combo-model <item>...: a combo box of the items. */
fun comboModel(args: List<String>) = stops { printModel(JComboBox(args.toTypedArray()).toBeModel(TrackOptions(Host.appSession), Host.lifetime)) }

/** new-item-panel <text>: a "new item" popup panel with a text field. */
fun newItemPanel(args: List<String>) = stops {
  val panel = NewItemSimplePopupPanel { println("applied") }.apply { add(JTextField(args.getOrElse(0) { "" })) }
  printModel(panel.toBeModel(TrackOptions(Host.appSession, conversionContext = BeConversionContext.POPUP), Host.lifetime))
}

/** lux-bind: the host registers the local binder of well-convertible components. */
fun luxBind(args: List<String>) = stops { LuxBackendLocalBinder.EP_NAME.registerExtension(LuxBackendLocalBeControlBinder()) }

/** lux-transfer <label>: a panel with a label transferred to the client through lux. */
fun luxTransfer(args: List<String>) = stops {
  printModel(createDirectTransferComponent(Host.lifetime, Host.appSession, JPanel().apply { add(JLabel(args.getOrElse(0) { "" })) }))
}

/** remote-settings: the client's settings session for the project. */
fun remoteSettings(args: List<String>) = stops { BackendRemoteSettingsHost(Host.lifetime, Host.project, Host.appSession).bind() }
