// Stand-in for the host's tool window kinds: anchors, types and content UI types.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor() {
  companion object {
    @JvmField val LEFT = ToolWindowAnchor()
    @JvmField val RIGHT = ToolWindowAnchor()
  }
}

enum class ToolWindowType { DOCKED }

enum class ToolWindowContentUiType { TABBED }
