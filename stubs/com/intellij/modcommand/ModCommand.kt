// Stand-in for the host's mod commands: what an action asks the IDE to do, as data.
package com.intellij.modcommand

sealed interface ModCommand {
  companion object {
    @JvmStatic
    fun error(message: String): ModCommand = ModDisplayMessage(message)
  }
}

class ModNothing : ModCommand
class ModUpdateSystemOptions : ModCommand
class ModStartRename : ModCommand
class ModUpdateFileText : ModCommand
class ModNavigate : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModChooseAction : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModUpdateReferences : ModCommand
class ModDisplayMessage(val messageText: String) : ModCommand
class ModShowConflicts : ModCommand
class ModOpenUrl : ModCommand
class ModEditOptions : ModCommand
class ModCopyToClipboard : ModCommand
class ModStartTemplate : ModCommand
class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

/** Where an action runs: the project. */
class ActionContext(val project: com.intellij.openapi.project.Project)

interface ModCommandExecutor {
  enum class BatchExecutionResult { SUCCESS, ABORT }
}
