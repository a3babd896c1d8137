// Stand-in for the rd platform's tree traversal.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  /** The components under the root (not the root itself), depth first. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): Sequence<JComponent> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  /** The node, its parent, and so on up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
