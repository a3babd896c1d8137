// Stand-in for the rd platform's ids of projects in the protocol: one per project.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID
import java.util.WeakHashMap

private val projectIds = WeakHashMap<Project, RdProjectId>()

fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(projectIds) { projectIds.getOrPut(this) { RdProjectId(UUID.randomUUID().toString()) } }

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId()
