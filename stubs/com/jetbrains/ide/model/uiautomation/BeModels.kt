// Stand-in for the generated UI-automation models: texts, boxes, grids, borders and their values.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class ControlVisibility { Visible, Hidden, Collapsed }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class BeSize(val width: Int, val height: Int)

abstract class BeBorder

class BeEmptyBorder : BeBorder()

data class BeTitledBorder(val title: String, val indent: Int, val margin: BeMargin) : BeBorder()

class BeCustomShortcut(val keyStrokes: List<String>, val consume: Boolean) {
  val pressed = Signal<Unit>()
}

abstract class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val multiline: Boolean) : BeAbstractText() {
  val text = Property("")
}

data class ColorModel(val r: Int, val g: Int, val b: Int, val a: Int)

data class RichTextPart(val text: String, val foreground: ColorModel?)

data class RichTextModel(val parts: List<RichTextPart>)

class BeRichText : BeAbstractText() {
  val text = Property(RichTextModel(emptyList()))
}

class BeButton(val content: BeLabel) : BeControl() {
  val click = Signal<Unit>()
}

enum class ValidationStates { validationPassed, validationWarning, validationError }

data class ValidationResult(val state: ValidationStates)

enum class ValidationStyle { Border, InnerBorder }

abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
  val validationStyle = Property(ValidationStyle.Border)
}

class BeComboBox(values: List<BeControl>, selected: BeControl, val placeholder: String) : BeControlWithValidationOnProperty() {
  val values = values.toMutableList()
  val selected = Property(selected)
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values = mutableListOf<BeControl>()
  val validationStyle = Property(ValidationStyle.Border)
  val selectedIndex = Property(-1)
}

class BeGrid(val items: List<BeControl>) : BeControl()

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NONE)
}

class BeTreeGridLine(val content: BeControl) : BeControl() {
  val isSelected = Property(false)
  val children = mutableListOf<BeTreeGridLine>()
}

class BeTreeGrid(val fakeRoot: BeTreeGridLine) : BeControl() {
  val configuration = BeTreeGridConfiguration()
}
