// Stand-in for the rd UI library's utilities: turns the host's scaled pixels back into unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.BePosition
import kotlin.math.roundToInt

object BeUtil {
  fun descale(value: Int): Int = (value / JBUI.scale(1f)).roundToInt()

  fun toBePosition(position: Balloon.Position?): BePosition? = when (position) {
    Balloon.Position.above -> BePosition.Above
    Balloon.Position.below -> BePosition.Below
    Balloon.Position.atLeft -> BePosition.Left
    Balloon.Position.atRight -> BePosition.Right
    null -> null
  }
}
