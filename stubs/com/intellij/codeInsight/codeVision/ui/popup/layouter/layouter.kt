// Stand-in for the host's popup layout helpers.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Point
import java.awt.Rectangle

fun Rectangle.getCenter(): Point = Point(centerX.toInt(), centerY.toInt())
