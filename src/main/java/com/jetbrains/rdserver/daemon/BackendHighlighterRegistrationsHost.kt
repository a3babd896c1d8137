package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.jetbrains.rd.ide.model.RdHighlighterProperties
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

/** The properties of the highlighters the backend registers for the client. */
object BackendHighlighterRegistrationsHost {
  /** Highlighters of a key that are not given their own properties: on the syntax layer, growing on neither side. */
  fun createDefaultProperties(key: TextAttributesKey): RdHighlighterProperties =
    RdHighlighterProperties(HighlighterLayer.SYNTAX, greedyToLeft = false, greedyToRight = false)
}

fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)
