package com.jetbrains.rdserver.portForwarding.utils

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Reads a process's facts from /proc. */
object LinuxProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfoUtil.ProcessInfo {
    val dir = Path.of("/proc", pid.toString())
    return try {
      val commandLine = Files.readString(dir.resolve("cmdline")).trimEnd('\u0000').replace('\u0000', ' ')
      val executable = runCatching { Files.readSymbolicLink(dir.resolve("exe")) }.getOrNull()
      // the state and the parent's pid follow the command name, which is in parentheses
      val parentPid = Files.readString(dir.resolve("stat")).substringAfterLast(')').trim().split(' ')[1].toLong()
      ProcessInfoUtil.ProcessInfo(pid = pid, commandLine = commandLine, executable = executable, parentPid = parentPid)
    }
    catch (e: IOException) {
      ProcessInfoUtil.missingProcessInfo
    }
  }
}
