package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.ColorModel
import com.jetbrains.ide.model.uiautomation.RichTextModel
import com.jetbrains.ide.model.uiautomation.RichTextPart
import java.awt.Color

/** The text as rich text of one part, in the given foreground (the client's own when null). */
fun String.toRichText(foreground: Color? = null): RichTextModel =
  RichTextModel(listOf(RichTextPart(this, foreground?.let { ColorModel(it.red, it.green, it.blue, it.alpha) })))

/** The text as rich text of one part in the client's own colours. */
fun String.toRichAttributedText(): RichTextModel = toRichText()
