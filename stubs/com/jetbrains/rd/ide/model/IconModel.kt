// Stand-in for the generated protocol model of an icon: its size and ARGB pixels.
package com.jetbrains.rd.ide.model

class IconModel(val width: Int, val height: Int, val argb: IntArray)
