// Stand-in for the rd UI library's text of a shortcut set: each key stroke as the host writes it.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

fun ShortcutSet.getStringPresentation(): List<String> = keyStrokes.map { stroke ->
  listOf(InputEvent.getModifiersExText(stroke.modifiers), KeyEvent.getKeyText(stroke.keyCode)).filter { it.isNotEmpty() }.joinToString("+")
}
