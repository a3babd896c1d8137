// Stand-in for the host's watcher that keeps a tool window in step with its contents; the stand-in watches nothing.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager

object ContentManagerWatcher {
  fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {}
}
