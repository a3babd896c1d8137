// Stand-in for the rd UI library's model builders: small working replacements.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }

fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeSize(width, height)) }

fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeSize(width, height)) }

fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeSize(width, height)) }

fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

@JvmName("labelOf")
fun String.label(): BeLabel = label(this)

/** A combo box of the items' controls; the handler hears of the item the client selects. */
fun Lifetime.combobox(items: List<BeControl>, selected: BeControl, placeholder: String, onSelected: (BeControl) -> Unit,
                      toControl: (BeControl) -> BeControl): BeComboBox {
  val comboBox = BeComboBox(items.map(toControl), toControl(selected), placeholder)
  comboBox.selected.change.advise(this) { control -> items.firstOrNull { toControl(it) === control }?.let(onSelected) }
  return comboBox
}

class BeGridBuilder {
  internal val rows = mutableListOf<BeControl>()

  fun row(content: () -> BeControl) {
    rows.add(content())
  }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(init).rows)

/** The text without its HTML markup. */
fun String.getText(): String = replace(Regex("<[^>]*>"), "")
