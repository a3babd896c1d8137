// Stand-in for the host's extension points: the host registers plug-ins' extensions, callers read them.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions

  fun getExtensions(project: Project): List<T> = extensions

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensions.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  /** The host's part: registers a plug-in's extension. */
  fun registerExtension(extension: T) {
    extensions.add(extension)
  }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
