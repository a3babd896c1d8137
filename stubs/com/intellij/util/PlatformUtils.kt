// Stand-in for the host's product checks: the stand-in host is none of the products callers ask about.
package com.intellij.util

object PlatformUtils {
  fun isCLion(): Boolean = false

  fun isAppCode(): Boolean = false
}
