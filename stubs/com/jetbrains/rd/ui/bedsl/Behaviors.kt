// Stand-in for the rd UI library's behaviours: shortcuts and double clicks the client reports on a control.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T = apply {
  val customShortcut = BeCustomShortcut(shortcut.keyStrokes.map { it.toString() }, consume)
  customShortcut.pressed.advise(lifetime) { action() }
  lifetime.bracketIfAlive({ customShortcuts.add(customShortcut) }, { customShortcuts.remove(customShortcut) })
}

fun <T : BeControl> T.withDoubleClick(lifetime: Lifetime, action: () -> Unit): T = apply {
  doubleClick.advise(lifetime) { action() }
}
