// Jobs of the popup and intention folders: each reaches a hidden string table.
package example

import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModNothing
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendBePopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList

/** popup-chooser <title> <item>... */
fun popupChooser(args: List<String>) = stops {
  // The first argument becomes the title, and the remaining arguments become the list items.
  BackendBePopupChooserBuilder(Host.appSession, JList(args.drop(1).toTypedArray())).setTitle(args[0]).createPopup()
}

/** popup-filter <item>... */
fun popupFilter(args: List<String>) = stops {
  // All arguments are items, and each item's filter text is its toString.
  BackendBePopupChooserBuilder(Host.appSession, JList(args.toTypedArray())).setFilteringEnabled { it.toString() }
}

/** popup <label> */
fun popup(args: List<String>) = stops {
  // The label is empty when no argument is given, and the popup is shown relative to a new,
  // unparented JLabel.
  BackendBeAbstractPopup(BePopupSettings(Host.appSession), BeLuxPopupContentProvider(JLabel(args.getOrElse(0) { "" }))).show(JLabel())
}

/** balloon <text> */
fun balloon(args: List<String>) = stops {
  val content = JLabel(args.getOrElse(0) { "" })
  // The balloon is centred on its own content label.
  RdBalloon(Host.appSession, RdBalloonSettings(content)).showInCenterOf(content)
}

/** mod-command */
fun modCommand(args: List<String>) = stops {
  // Prints whatever batch execution of an empty ModNothing command returns.
  println(RemoteModCommandExecutor().executeInBatch(ActionContext(Host.project), ModNothing()))
}

/** alt-enter <document text> */
fun altEnter(args: List<String>) = stops {
  // The editor's document holds the first argument, or is empty when none is given.
  val editor = EditorFactory.getInstance().createEditor(DocumentImpl(args.getOrElse(0) { "" }, false), Host.project)
  // The menu model is built from an empty CachedIntentions.
  AltEnterMenu(Host.projectSession, editor).createModel(Host.lifetime, CachedIntentions())
}
