// Stand-in for the host's colour schemes: the attributes of text attributes keys.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class EditorColorsScheme {
  private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

  val attributeKeys: Set<TextAttributesKey> get() = attributes.keys

  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) {
    attributes[key] = value
  }
}

class EditorColorsManager private constructor() {
  val globalScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()

    fun getInstance(): EditorColorsManager = instance
  }
}

object CodeInsightColors {
  @JvmField
  val HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("HYPERLINK_ATTRIBUTES")
  @JvmField
  val FOLLOWED_HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}
