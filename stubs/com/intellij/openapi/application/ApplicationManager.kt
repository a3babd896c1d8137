// Stand-in for the host's application: runs actions later on the UI thread.
package com.intellij.openapi.application

import java.awt.EventQueue

class Application internal constructor() {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
