/*
 * Fills ProcessInfo on Windows from the fields of WinProcessInfo.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.community.wintools.WinProcessInfo
import com.intellij.openapi.diagnostic.logger

object WindowsProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfoUtil.ProcessInfo {
    // A failed lookup is logged as a warning and returns the shared all-null missingProcessInfo
    // rather than throwing.
    val info = WinProcessInfo.get(pid).getOrElse {
      logger<WindowsProcessInfoUtil>().warn(it)
      return ProcessInfoUtil.missingProcessInfo
    }
    return ProcessInfoUtil.ProcessInfo(
      pid = info.pid,
      commandLine = info.commandLine,
      executable = info.executable,
      parentPid = info.parentId
    )
  }
}
