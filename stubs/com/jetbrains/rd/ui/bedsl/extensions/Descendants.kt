// Stand-in for the rd UI library's model traversal.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

private fun BeControl.children(): List<BeControl> = when (this) {
  is BeGrid -> items
  is BeButton -> listOf(content)
  is BeComboBox -> values
  is BeEditorComboBox -> listOf(editor) + values
  is BeTreeGrid -> listOf(fakeRoot)
  is BeTreeGridLine -> listOf(content) + children
  else -> emptyList()
}

/** The control and all controls inside it, depth first. */
fun BeControl.descendants(): Sequence<BeControl> = sequenceOf(this) + children().asSequence().flatMap { it.descendants() }

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
