// Stand-in for the host's executor of mod commands: the host applies them, here nothing is applied.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.openapi.editor.Editor

open class ModCommandExecutorImpl : ModCommandExecutor {
  open fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {}

  open fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult =
    ModCommandExecutor.BatchExecutionResult.SUCCESS
}
