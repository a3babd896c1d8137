// Stand-in for the generated protocol models of actions: timestamps, registrations, presentations, components.
package com.jetbrains.rd.ide.model

data class RdFileEditorId(val value: Int)

class StatusBarTimestampModel(val fileEditorId: RdFileEditorId?)

data class ActionComponentRequest(val actionId: String, val place: String)

data class ActionPresentationModel(val text: String?, val enabled: Boolean, val visible: Boolean)

data class ActionIdAndPresentationModel(val id: String, val presentation: ActionPresentationModel)

data class ActionRegistrationModel(val id: String, val isGroup: Boolean)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)
