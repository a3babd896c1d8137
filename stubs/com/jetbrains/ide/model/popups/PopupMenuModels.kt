// Stand-in for the generated protocol models of popup menus (intentions' Alt+Enter menu).
package com.jetbrains.ide.model.popups

import com.jetbrains.ide.model.uiautomation.RichTextModel
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.Property

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

class RdCustomizableIntentionActionProperties(val isShowIcon: Boolean, val isSelectable: Boolean, val isShowSubmenu: Boolean, val tooltipText: String?)

class RdIntentionPreviewInfo(val html: String)

sealed class RdPopupWindowContext
class RdDefaultPopupWindowContext : RdPopupWindowContext()

class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val selectedIcon: IconModel?,
  val text: RichTextModel,
  val shortcut: RichTextModel?,
  val actionId: String?,
  val description: String?,
  val tooltip: String?,
  val isSeparator: Boolean,
  val isEnabled: Boolean,
  val hasSubmenu: Boolean,
  val isChecked: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableProperties: RdCustomizableIntentionActionProperties?,
)

class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val version: Int)

class RdExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

open class RdPopupSubmenuModel(val title: String?, val isFocusable: Boolean, val isSpeedSearchEnabled: Boolean) {
  val items = Property(RdPopupMenuModelItems(emptyList(), 0, 0))
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdPopupMenuModel(
  val actions: List<String>,
  val context: RdPopupWindowContext,
  title: String?,
  isFocusable: Boolean,
  isSpeedSearchEnabled: Boolean,
) : RdPopupSubmenuModel(title, isFocusable, isSpeedSearchEnabled) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdExpandSubmenuRequest?>(null)
}
