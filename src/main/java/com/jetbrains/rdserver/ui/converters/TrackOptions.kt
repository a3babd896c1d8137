package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import javax.swing.JComponent

/** Where a component is converted; some rules of the conversion depend on it. */
enum class BeConversionContext { DEFAULT, LUX, POPUP, TREE_GRID, SCROLL_PANE }

/**
 * How a converted model follows its component: with [componentChangeTrack] the model keeps in step with the component;
 * with [modelChangeTrack] the client's changes reach the component (the one [modelChangeComponentProvider] gives, when it
 * gives one), between [beforeModelChange] and [afterModelChange].
 */
class TrackOptions(
  val session: ClientAppSession,
  val componentChangeTrack: Boolean = true,
  val modelChangeTrack: Boolean = true,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> JComponent?)? = null,
)
