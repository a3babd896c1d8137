// Stand-in for the rd platform's data-context helper: the context's project.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

fun DataContext.getProject(): Project? = getData(DataKey.create<Project>("project"))
