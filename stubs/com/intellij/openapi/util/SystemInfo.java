// Stand-in for the host's operating-system facts.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final String OS_NAME = SystemInfoRt.OS_NAME;
  /**
   * Case-sensitive, unlike the host, which checks the lowercased name.
   */
  public static final boolean isLinux = OS_NAME.startsWith("Linux");
  public static final boolean isMac = SystemInfoRt.isMac;
  public static final boolean isWindows = SystemInfoRt.isWindows;
}
