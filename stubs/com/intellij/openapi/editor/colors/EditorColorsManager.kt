// Stand-in for the host's colour schemes: the stand-in host's global scheme gives no key attributes of its own.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class EditorColorsScheme {
  val attributeKeys: Set<TextAttributesKey> get() = emptySet()

  fun getAttributes(key: TextAttributesKey): TextAttributes? = null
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
