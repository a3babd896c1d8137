// Stand-in for the host's constrained read actions: no documents wait for committing here.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

class ReadConstraint private constructor() {
  companion object {
    fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint()
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
