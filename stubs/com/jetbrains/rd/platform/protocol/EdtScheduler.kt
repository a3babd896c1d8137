// Stand-in for the rd platform's scheduler of the UI thread: runs actions on the AWT event queue.
package com.jetbrains.rd.platform.protocol

import java.awt.EventQueue
import java.util.concurrent.Executor

object EdtScheduler : Executor {
  override fun execute(command: Runnable) = EventQueue.invokeLater(command)
}
