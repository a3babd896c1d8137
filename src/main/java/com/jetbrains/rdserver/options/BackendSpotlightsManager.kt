/*
 * Highlights, on the EDT, the labels and buttons under each installed component whose text
 * contains the search text, ignoring case. Each new search text is applied to all installed
 * components. A component's original opacity and background are saved when it starts matching and
 * restored when it stops.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Spotlights the client's search text in the settings pages' components: labels and buttons whose text holds it get a
 * highlighted background until the text changes or the page's lifetime ends.
 */
internal class BackendSpotlightsManager(
  project: Project?,
  groups: List<ConfigurableGroup>,
  session: RemoteSettingsSession,
  lifetime: Lifetime,
  private val scope: CoroutineScope,
) {
  private val components = CopyOnWriteArrayList<JComponent>()
  /**
   * Holds each highlighted component's earlier opacity and background, so a repeated match does
   * not overwrite them with the spotlight colour.
   */
  private val highlighted = HashMap<JComponent, Pair<Boolean, Color?>>()

  @Volatile
  private var searchText = ""

  init {
    session.searchText.advise(lifetime) { text ->
      searchText = text
      scope.launch(Dispatchers.EDT) { components.forEach { spotlight(it, text) } }
    }
  }

  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    lifetime.bracketIfAlive({
      components.add(component)
      spotlight(component, searchText)
    }, {
      components.remove(component)
      // Spotlighting with empty text matches nothing, so removal restores every highlighted
      // component beneath.
      spotlight(component, "")
    })
  }

  /**
   * Recurses into every child, so one call covers the installed component's whole subtree.
   */
  private fun spotlight(component: Component, text: String) {
    val shown = when (component) {
      is JLabel -> component.text
      is AbstractButton -> component.text
      else -> null
    }
    if (component is JComponent && shown != null) {
      // Empty text never matches; for example, text "ab" matches the label "Tab size".
      val matches = text.isNotEmpty() && shown.contains(text, ignoreCase = true)
      if (matches && component !in highlighted) {
        highlighted[component] = component.isOpaque to component.background
        component.isOpaque = true
        component.background = SPOTLIGHT
      }
      else if (!matches) highlighted.remove(component)?.let { (opaque, background) ->
        component.isOpaque = opaque
        component.background = background
      }
    }
    (component as? Container)?.components?.forEach { spotlight(it, text) }
  }

  private companion object {
    val SPOTLIGHT = Color(255, 220, 0)
  }
}
