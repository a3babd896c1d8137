/*
 * Answers status bar data requests for a client session: the model carries an optional file editor
 * id, and getData resolves it through the session's backend file editor host before building a
 * mock status bar.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost

class StatusBarTimestamp(private val session: ClientProjectSession, fileEditorId: RdFileEditorId?)
  : ActionTimestamp<StatusBarTimestampModel>(
  NAME, StatusBarTimestampModel(fileEditorId)
) {

  companion object {
    /**
     * Keyed by the name of the platform status bar data key.
     */
    val NAME: ActionTimestampKey<StatusBarTimestamp, StatusBarTimestampModel> = ActionTimestampKey<StatusBarTimestamp, StatusBarTimestampModel>(PlatformDataKeys.STATUS_BAR.name)
  }

  override fun getData(): StatusBar? {
    val editor: FileEditor? =
      if (model.fileEditorId == null) {
        null
      } else {
        BackendFileEditorHost.getInstance(session).getEditor(model.fileEditorId!!)
      }
    // A new mock status bar is built on each call, and the editor stays null when no id was given.
    return BackendMockStatusBar(session.project, editor)
  }
}
