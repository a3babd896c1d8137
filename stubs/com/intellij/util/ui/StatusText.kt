// Stand-in for the host's status text shown by an empty component, and components that have one.
package com.intellij.util.ui

open class StatusText

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
