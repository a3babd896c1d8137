// Stand-in for the generated UI-automation models of sizes, dialog results and element ids.
package com.jetbrains.ide.model.uiautomation

sealed class BeControlSize
object BeControlSizeDefault : BeControlSize()
data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

enum class DialogResult { OK, CANCEL, CLOSE }

data class UIElementId(val id: String)

/** A control whose behaviour the client drives. */
class BeBehaviorControl(val control: BeControl) : BeControl()
