package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger

/** Marks the UI interaction of the client's controls (popups, balloons) that runs. */
class BeControlsFeelLuckyUiMarker

/**
 * Knows which UI interaction of a client runs on the host, so that what it opens can be told apart,
 * and whether it may open popups of its own components.
 */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: Any? = null
    private set

  @Volatile
  var isComponentPopupAllowed = false
    private set

  fun <T> executeWithUiInteractionMarker(marker: Any, action: () -> T): T {
    val previous = currentMarker
    currentMarker = marker
    try {
      return action()
    }
    finally {
      currentMarker = previous
    }
  }

  /** Runs the interaction; a failure is logged rather than passed to the caller. */
  fun tryExecuteWithUiInteractionMarker(marker: Any, action: () -> Unit) {
    runCatching { executeWithUiInteractionMarker(marker, action) }.onFailure { LOG.warn(it) }
  }

  fun <T> allowComponentPopup(action: () -> T): T {
    val previous = isComponentPopupAllowed
    isComponentPopupAllowed = true
    try {
      return action()
    }
    finally {
      isComponentPopupAllowed = previous
    }
  }

  companion object {
    private val LOG = Logger.getInstance(BackendFeelLuckyUiHelper::class.java)

    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.getService(BackendFeelLuckyUiHelper::class.java)!!
  }
}
