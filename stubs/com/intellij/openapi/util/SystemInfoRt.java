// Stand-in for the host's operating-system facts.
package com.intellij.openapi.util;

public final class SystemInfoRt {
  static final String OS_NAME = System.getProperty("os.name");
  /**
   * These checks are case-sensitive; the host lowercases the name first.
   */
  public static final boolean isWindows = OS_NAME.startsWith("Windows");
  public static final boolean isMac = OS_NAME.startsWith("Mac");
  public static final boolean isUnix = !isWindows;
}
