/*
 * Maps each of the five popup anchors onto the client model's anchor of the same name.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.jetbrains.rd.ide.model.BeComponentAnchor

/**
 * The when has no else branch, so a new anchor constant stops this from compiling until it is
 * mapped.
 */
internal fun PopupShowOptionsBuilder.Anchor.toBeComponentAnchor(): BeComponentAnchor = when (this) {
  PopupShowOptionsBuilder.Anchor.TOP_LEFT -> BeComponentAnchor.TOP_LEFT
  PopupShowOptionsBuilder.Anchor.TOP_RIGHT -> BeComponentAnchor.TOP_RIGHT
  PopupShowOptionsBuilder.Anchor.BOTTOM_LEFT -> BeComponentAnchor.BOTTOM_LEFT
  PopupShowOptionsBuilder.Anchor.BOTTOM_RIGHT -> BeComponentAnchor.BOTTOM_RIGHT
  PopupShowOptionsBuilder.Anchor.CENTER -> BeComponentAnchor.CENTER
}
