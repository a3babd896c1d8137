/*
 * Maps a process id to a ProcessInfo whose fields may each be null, using an implementation chosen
 * for the current operating system.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

interface ProcessInfoUtil {
  class ProcessInfo(
    val pid: Long?,
    val commandLine: String?,
    val executable: Path?,
    val parentPid: Long?,
  )

  fun get(pid: Long): ProcessInfo

  companion object {
    val missingProcessInfo: ProcessInfo =
      ProcessInfo(pid = null, commandLine = null, executable = null, parentPid = null)


    /**
     * Checked on each access; an OS other than Linux, macOS or Windows makes error throw an
     * IllegalStateException.
     */
    val forCurrentOs: ProcessInfoUtil
      get() {
        return when {
          SystemInfo.isLinux -> LinuxProcessInfoUtil
          SystemInfo.isMac -> MacOSProcessInfoUtil
          SystemInfo.isWindows -> WindowsProcessInfoUtil
          else -> error("$unsupportedOsPrefix${SystemInfo.OS_NAME}")
        }
      }

    private const val unsupportedOsPrefix: String = ""
  }
}
