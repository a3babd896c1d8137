// Stand-in for the rd platform's icon conversion: paints the icon and keeps its pixels.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import java.awt.image.BufferedImage
import javax.swing.Icon

fun Icon.toModel(): IconModel {
  val image = BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB)
  val graphics = image.createGraphics()
  try {
    paintIcon(null, graphics, 0, 0)
  }
  finally {
    graphics.dispose()
  }
  return IconModel(iconWidth, iconHeight, image.getRGB(0, 0, iconWidth, iconHeight, null, 0, iconWidth))
}
