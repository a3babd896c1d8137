// Stand-in for the host's tool window kinds: anchors, types and content UI types.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val RIGHT = ToolWindowAnchor("right")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
  }
}

enum class ToolWindowType { DOCKED }

enum class ToolWindowContentUiType { TABBED }
