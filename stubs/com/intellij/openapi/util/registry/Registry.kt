// Stand-in for the host's registry of settings: the stand-in host changes none, so flags are off and strings empty.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = false

  fun stringValue(key: String): String = ""
}
