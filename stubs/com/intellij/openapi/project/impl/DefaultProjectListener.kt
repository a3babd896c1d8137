// Stand-in for the host's listener of the default project's creation.
package com.intellij.openapi.project.impl

import com.intellij.openapi.project.Project

interface DefaultProjectListener {
  fun defaultProjectImplCreated(defaultProject: Project)
}
