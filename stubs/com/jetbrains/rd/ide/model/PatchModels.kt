// Stand-in for the generated protocol models of document patches and their commands.
package com.jetbrains.rd.ide.model

enum class ChangeReason { UNDO_SPY_COMMAND }

data class RdFileId(val value: Int)

data class RdProjectId(val value: String)

sealed class RdCmdGroupId
class RdTrnspGroupId : RdCmdGroupId()
class RdEdtGroupId : RdCmdGroupId()
class RdDelGroupId : RdCmdGroupId()
data class RdStringGroupId(val value: String) : RdCmdGroupId()
data class RdIntGroupId(val value: Int) : RdCmdGroupId()
data class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()
data class RdUndoGroupId(val textControlId: TextControlId?, val isUndo: Boolean) : RdCmdGroupId()

sealed class RdPatchCmd
data class RdPatchCmdDescriptorStart(val name: String, val group: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmd()
data class RdPatchCmdDescriptorUpdate(val name: String, val group: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmd()
data class RdPatchCmdDescriptorFinish(val projectId: RdProjectId) : RdPatchCmd()
data class RdPatchUndoableActionUpdate(val type: String, val documents: List<RdFileId>?, val isGlobal: Boolean, val projectId: RdProjectId) : RdPatchCmd()

sealed class RdPatchItem
data class RdCmdItem(val cmd: RdPatchCmd) : RdPatchItem()
