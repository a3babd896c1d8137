/*
 * Builds, once at construction, an application group and, when there is a project, a project
 * group, each paired with its settings pages. The flat page list, the group infos and the per-page
 * infos all come from those pairs.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The settings pages the client can open: the application's, and the project's when there is one, found by id. */
internal class BackendConfigurablesStorage(project: Project?) {
  private val groups: List<Pair<ConfigurableGroupInfo, List<Configurable>>> = listOfNotNull(
    ConfigurableGroupInfo(APPLICATION_GROUP_ID, "Application") to Configurable.APPLICATION_CONFIGURABLE.extensionList,
    project?.let { ConfigurableGroupInfo(PROJECT_GROUP_ID, it.name) to Configurable.PROJECT_CONFIGURABLE.extensionList.map { create -> create(it) } },
  )

  val configurables: List<Configurable> = groups.flatMap { it.second }

  val groupInfos: List<ConfigurableGroupInfo> = groups.map { it.first }

  val configurablesInfos: List<ConfigurableInfo> = groups.flatMap { (group, list) -> list.map { ConfigurableInfo(it.id, it.displayName, group.id) } }

  fun getConfigurable(id: String): Configurable? = configurables.firstOrNull { it.id == id }

  /**
   * A page's id is its class name, so two pages of one class share an id and getConfigurable
   * returns the first in list order.
   */
  private val Configurable.id: String get() = javaClass.name

  private companion object {
    const val APPLICATION_GROUP_ID = "application"
    const val PROJECT_GROUP_ID = "project"
  }
}

/** The page itself when it provides a top component. */
internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
