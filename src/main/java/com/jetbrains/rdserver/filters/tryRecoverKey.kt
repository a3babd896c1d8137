package com.jetbrains.rdserver.filters

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

/** The key whose attributes in the scheme are the given ones, so that the client colours them its own way. */
fun tryRecoverKey(scheme: EditorColorsScheme, attributes: TextAttributes?): TextAttributesKey? =
  if (attributes == null) null else scheme.attributeKeys.firstOrNull { scheme.getAttributes(it) == attributes }
