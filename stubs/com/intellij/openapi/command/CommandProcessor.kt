// Stand-in for the host's command processor: the stand-in host runs no commands of its own.
package com.intellij.openapi.command

class CommandProcessor private constructor() {
  val currentCommand: Any? get() = null
  val currentCommandName: String? get() = null
  val isUndoTransparentActionInProgress: Boolean get() = false

  companion object {
    private val instance = CommandProcessor()

    fun getInstance(): CommandProcessor = instance
  }
}

enum class UndoConfirmationPolicy { DEFAULT }
