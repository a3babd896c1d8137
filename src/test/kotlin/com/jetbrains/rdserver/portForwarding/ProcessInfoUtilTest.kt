/*
 * Checks the current operating system's process info lookup, once against a live child process and
 * once against a pid taken to be absent.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ProcessInfoUtilTest {
  @Test
  fun `a running child's info`() {
    // sleep 30 keeps the child alive while it is queried. The finally block destroys it whether or
    // not the asserts pass.
    val child = ProcessBuilder("sleep", "30").start()
    try {
      val info = ProcessInfoUtil.forCurrentOs.get(child.pid())
      assertEquals(child.pid(), info.pid)
      assertEquals("sleep 30", info.commandLine)
      // The child's parent is expected to be the test's own process.
      assertEquals(ProcessHandle.current().pid(), info.parentPid)
      assertEquals(child.info().command().get(), info.executable.toString())
    }
    finally {
      child.destroy()
    }
  }

  @Test
  fun `a pid that does not exist gives the missing info`() {
    // Int.MAX_VALUE serves as a pid expected not to exist. The lookup returns the shared missing
    // info instance rather than null.
    assertSame(ProcessInfoUtil.missingProcessInfo, ProcessInfoUtil.forCurrentOs.get(Int.MAX_VALUE.toLong()))
  }
}
