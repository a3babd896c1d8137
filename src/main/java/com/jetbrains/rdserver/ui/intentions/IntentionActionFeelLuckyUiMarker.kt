package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction

/** Marks the running UI interaction as the invocation of an intention. */
class IntentionActionFeelLuckyUiMarker private constructor(val action: IntentionAction) {
  companion object {
    fun createToken(action: IntentionAction): IntentionActionFeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(action)
  }
}
