/*
 * Reads a process's command line, executable and parent through ProcessHandle, leaving each one
 * null when the JDK cannot report it.
 */
package com.jetbrains.rdserver.portForwarding.utils

import java.nio.file.Path

/** Asks the JDK's process handles for a process's facts. */
object MacOSProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfoUtil.ProcessInfo {
    // An unknown pid yields the shared missing-process info.
    val handle = ProcessHandle.of(pid).orElse(null) ?: return ProcessInfoUtil.missingProcessInfo
    val info = handle.info()
    return ProcessInfoUtil.ProcessInfo(
      pid = pid,
      commandLine = info.commandLine().orElse(null),
      executable = info.command().map(Path::of).orElse(null),
      parentPid = handle.parent().map(ProcessHandle::pid).orElse(null)
    )
  }
}
