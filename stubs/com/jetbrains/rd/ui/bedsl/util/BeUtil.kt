// Stand-in for the rd UI library's utilities: turns the host's scaled pixels back into unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.util.ui.JBUI
import kotlin.math.roundToInt

object BeUtil {
  fun descale(value: Int): Int = (value / JBUI.scale(1f)).roundToInt()
}
