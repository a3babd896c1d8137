/*
 * Mirrors one project's command and undo events as patch items into the engine of every remote
 * client session. A command start opens an accumulating engine session per client through
 * withStartSession and pushes a start descriptor. Undoable actions and the command's group
 * descriptor are then pushed into that session's current change scope, and commandFinished closes
 * it through withCloseSession. withSession skips clients whose engine has no open session unless a
 * session is being started, and getGroupId maps IDE group objects to protocol group types.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * Records commands and undoable actions of the project and passes them to the patch engine of each remote session.
 */
@ApiStatus.Experimental
class BackendUndoSpy(
  private val project: Project,
) : UndoSpy {

  override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
    // Events for other projects are ignored, and a null project never matches the non-null field.
    if (this.project != project) return

    if (!isUndoRedoBackendFirstInProgress()) {
      // A command without a name still yields a marker, only with an empty suffix.
      val commandName = CommandProcessor.getInstance().currentCommandName ?: ""
      withStartSession(decrypt(-1554883410 - 891, 1554883410 + 5744, 101414322691518L.toInt()) + commandName) { clientSession ->
        val rdProjectId = project.getOrCreateRdProjectId()
        // The start descriptor carries a transparent group only while an undo-transparent action
        // runs; otherwise the group is null here and the real group is sent by commandFinished.
        val commandGroup = if (CommandProcessor.getInstance().isUndoTransparentActionInProgress)
          RdTrnspGroupId()
        else
          null

        pushChange(clientSession, RdCmdItem(RdPatchCmdDescriptorStart(
          decrypt(492036780 + 23680, -492036780 - 24600, 128994555706281L.toInt()) + commandName,
          commandGroup, rdProjectId)))
      }
    }
  }

  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project) return

    if (!isUndoRedoBackendFirstInProgress()) {
      // withSession is called without isStart, so only clients whose engine already has an open
      // session receive the action.
      withSession { session ->
        val docs = action.affectedDocuments?.mapNotNull { getFileId(session, it) }?.toList()
        // affected documents exist but none of them is known to the client
        if (docs != null && docs.isEmpty()) return@withSession

        val actionUpdate = RdPatchUndoableActionUpdate(
          type.toString(),
          docs,
          action.isGlobal,
          project.getOrCreateRdProjectId()
        )

        pushChange(session, RdCmdItem(actionUpdate))
      }
    }
  }

  /**
   * The update descriptor is pushed before the finish item, and both are pushed before the session
   * is closed, because withCloseSession runs its block before closing.
   */
  override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
    if (this.project != project) return

    if (!isUndoRedoBackendFirstInProgress()) {
      // The close marker reads currentCommandName at finish time, while the update descriptor uses
      // the commandName parameter.
      withCloseSession(decrypt(-1707973170 - 23467, -1707973170 - 13244, 81167999930025L.toInt()) +
                       CommandProcessor.getInstance().currentCommandName) { clientSession ->
        val commandGroup = RdPatchCmdDescriptorUpdate(
          decrypt(-898746990 + 13273, 898746990 + 11879, 131607286640104L.toInt()) + commandName,
          getGroupId(clientSession, commandGroupId, isTransparent),
          project.getOrCreateRdProjectId()
        )
        pushChange(clientSession, RdCmdItem(commandGroup))

        val finish = RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())
        pushChange(clientSession, RdCmdItem(finish))
      }
    }
  }

  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project) return
    // Returns when backend-first undo is off or when the backend manager is handling a request
    // from the frontend.
    if (!isBackendFirstUndoSupported() || undoManager().isFrontendRequestProcessing) return
    // [currentEditor] --> [currentEditor.editor] --> [TextControl.id]
    val textControlId = (editor as? TextEditor)?.editor?.getTextControlId()
    // A non-text editor, or a text editor with no control id, aborts here; a null editor goes on
    // with a null control id.
    if (editor != null && textControlId == null) {
      return
    }

    val rdProjectId = project.getOrCreateRdProjectId()
    withStartSession(decrypt(1232975490 - 10992, -1232975490 + 2705, 38546098491163L.toInt())) { clientSession ->
      val start = RdPatchCmdDescriptorStart("", RdUndoGroupId(textControlId, isUndo), rdProjectId)
      pushChange(clientSession, RdCmdItem(start))
      pushChange(clientSession, RdCmdItem(RdPatchCmdDescriptorFinish(rdProjectId)))
    }
    // The close runs as a separate pass with an empty block, and it reaches only clients whose
    // engine session is still open at that point.
    withCloseSession(decrypt(1232975490 - 10991, -1232975490 + 11225, 38546098491163L.toInt())) { }
  }

  override fun commandMergerFlushed(project: Project?) {}

  private fun getFileId(clientSession: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return undoManager().getFileId(clientSession, docRef)
  }

  /**
   * The checks run in order, so transparency wins over any group object. For example,
   * isTransparent true with EDIT_COMMAND_GROUP yields RdTrnspGroupId. The two editor groups match
   * by identity, DocCommandGroupId maps to null before the Document check, and any other type,
   * null included, gives null.
   */
  private fun getGroupId(clientSession: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    if (isTransparent) return RdTrnspGroupId()
    if (commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP) return RdEdtGroupId()
    if (commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP) return RdDelGroupId()
    if (commandGroupId is DocCommandGroupId) return null
    if (commandGroupId is String /* equals works */) return RdStringGroupId(commandGroupId)
    if (commandGroupId is Int /* equals works */) return RdIntGroupId(commandGroupId)
    if (commandGroupId is Document) return getDocumentGroupId(clientSession, commandGroupId)
    return null
  }

  private fun getDocumentGroupId(clientSession: ClientAppSession, document: Document): RdDocGroupId? {
    // Returns null when the document has no backing file or the file cannot be bound for this
    // client.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val id = file.bind(clientSession) ?: return null
    return RdDocGroupId(id)
  }

  private fun withStartSession(
    marker: String,
    block: (ClientAppSession) -> Unit) {
    // isStart is true, so every remote client gets a new session even if its engine has none open.
    withSession(true) { clientSession ->
      val clientId = clientSession.clientId
      val operationDetails = decrypt(1243854300 + 4407, -1243854300 + 7763, 60141183189906L.toInt()) + marker +
                             decrypt(1243854300 + 4406, -1243854300 + 3065, 60141183189906L.toInt()) + clientId

      // CoroutineStart.UNDISPATCHED runs the coroutine on the calling thread up to its first
      // suspension point, so the session can open and the block can run before this method returns
      // unless an earlier call suspends.
      BackendPatchEngineHost.getInstance(clientSession).scope.launch(
        Dispatchers.EDT + ClientId.coroutineContext(),
        CoroutineStart.UNDISPATCHED,
      ) {
        // The current command's class is read when the session opens; it is null when no command
        // is running.
        val startToken = clientSession.getEngine().openAccumulatingSession(true, operationDetails, ChangeReason.UNDO_SPY_COMMAND,
                                                                           CommandProcessor.getInstance().currentCommand?.javaClass,
                                                                           clientSession)
        block(clientSession)

        val ld = LifetimeDefinition()
        try {
          // The global markup suppressor is held for ld's lifetime while waiting for the engine
          // session to complete.
          BackendMarkupSuppressors.getInstance(clientSession).globalSuppressor.suppress(ld.lifetime, operationDetails)
          startToken.session.awaitCompleted()
        }
        finally {
          // Terminating ld in finally ends the suppression even if waiting fails or the coroutine
          // is cancelled.
          ld.terminate()
        }
      }
    }
  }

  private fun withCloseSession(
    marker: String,
    block: (ClientAppSession) -> Unit) {
    // block runs first and the current engine session is closed afterwards, so anything pushed in
    // block lands in the session being closed.
    withSession { clientSession ->
      block(clientSession)
      val engine = clientSession.getEngine()
      val clientId = clientSession.clientId
      engine.closeCurrentSession(decrypt(-1615699890 - 4916, -1615699890 - 3376, 105271264135557L.toInt()) + marker +
                                 decrypt(-1615699890 - 4915, 1615699890 + 4008, 105271264135557L.toInt()) + clientId)
    }
  }

  private fun withSession(
    isStart: Boolean = false,
    block: (ClientAppSession) -> Unit) {
    // Only remote client sessions are visited.
    ClientSessionsUtil.forEachSession(getApplication(), ClientKind.REMOTE) { clientSession ->
      if (!isStart) {
        val engine = clientSession.getEngine()
        // Unless isStart is set, clients whose engine has no current session are skipped.
        if (engine.currentSession == null) return@forEachSession
      }

      block(clientSession)
    }
  }

  private fun pushChange(clientSession: ClientAppSession, rdItem: RdPatchItem) {
    // Targets whatever change scope the engine currently has open for this client.
    clientSession.getEngine().currentChangeScope.pushChange(rdItem)
  }

  private fun isBackendFirstUndoSupported(): Boolean {
    return false
  }

  private fun undoManager(): BackendUndoManager {
    // The cast throws ClassCastException if the project registers another undo manager
    // implementation.
    return UndoManager.getInstance(project) as BackendUndoManager
  }

  private fun isUndoRedoBackendFirstInProgress(): Boolean {
    // The && short-circuits, so the undo manager is queried only when backend-first undo is
    // supported.
    return isBackendFirstUndoSupported() && (undoManager().isUndoInProgress || undoManager().isRedoInProgress)
  }

  companion object {
    /**
     * Seven keys are cycled by character position within each segment in unpackStrings.
     */
    private val SEGMENT_KEYS = intArrayOf(12, 90, 39, 122, 65, 1, 126)

    /**
     * A 256-entry table indexed by the low byte of a packed string's first char; the value is
     * subtracted from both starting keys in decrypt.
     */
    private val KEY_TABLE = intArrayOf(
      166, 185, 3, 81, 94, 33, 192, 80, 142, 6, 248, 39, 5, 193, 180, 160,
      244, 67, 134, 20, 38, 143, 161, 41, 55, 16, 120, 118, 153, 130, 61, 0,
      73, 78, 183, 155, 31, 222, 157, 106, 202, 12, 45, 170, 181, 9, 10, 7,
      105, 152, 219, 138, 14, 63, 194, 174, 201, 18, 158, 42, 196, 127, 48, 223,
      246, 54, 82, 97, 150, 24, 40, 251, 232, 179, 79, 199, 95, 135, 46, 44,
      15, 87, 231, 47, 212, 83, 121, 215, 146, 162, 84, 226, 141, 173, 188, 28,
      224, 190, 209, 235, 108, 203, 32, 26, 229, 13, 50, 249, 159, 156, 253, 136,
      115, 217, 245, 241, 171, 65, 60, 59, 99, 116, 57, 74, 184, 37, 71, 68,
      125, 122, 103, 186, 88, 239, 225, 123, 2, 144, 58, 175, 27, 128, 255, 240,
      187, 236, 177, 23, 220, 137, 214, 228, 29, 102, 11, 252, 70, 62, 96, 210,
      36, 53, 86, 167, 247, 19, 218, 198, 250, 107, 237, 30, 119, 129, 195, 145,
      204, 168, 254, 234, 113, 89, 182, 91, 111, 25, 114, 4, 126, 208, 93, 163,
      104, 109, 207, 34, 76, 148, 154, 139, 211, 124, 98, 51, 206, 100, 172, 227,
      176, 85, 117, 151, 90, 200, 165, 178, 49, 17, 216, 197, 191, 72, 22, 75,
      233, 1, 205, 147, 101, 77, 110, 66, 238, 131, 243, 92, 132, 64, 56, 149,
      21, 242, 230, 112, 35, 189, 164, 213, 69, 140, 52, 133, 8, 43, 221, 169,
    )

    /**
     * Companion properties initialise in declaration order, so both tables and this array must
     * exist before BACKEND_COMMAND_PREFIX calls decrypt.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Lazily filled cache with the same 20 slots as the packed table.
     */
    private val decryptedStrings = arrayOfNulls<String>(20)

    private val BACKEND_COMMAND_PREFIX = decrypt(-1364958668, 1364958651, 21459021588136L.toInt())

    // Each part is a sequence of length-prefixed segments, every segment is masked by XOR.
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(20)
      var count = 0
      // Each triple gives the packed data, the length of its first segment and a mask combined
      // with SEGMENT_KEYS.
      for ((data, firstLength, mask) in listOf(Triple("", 7, 64), Triple("", 80, 62))) {
        var length = firstLength
        var start = 0
        while (true) {
          val chars = data.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            // Each char is XORed with mask xor the key at j mod 7, and j restarts at zero in every
            // segment.
            chars[j] = (chars[j].code xor (mask xor SEGMENT_KEYS[j % 7])).toChar()
          }
          // count is shared by both parts, so segments of the second part fill the slots after
          // those of the first.
          table[count++] = String(chars).intern()
          start += length
          // A length that runs past the end of the data makes substring throw.
          if (start >= data.length) break
          // After the first segment, each segment's length is stored as a single char just before
          // it, and start then skips that char.
          length = data[start].code
          start++
        }
      }
      return table
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decrypt(slotKey: Int, charKey: Int, seed: Int): String {
      // The slot is the low 16 bits of slotKey xor seed xor a fixed constant; a result of 20 or
      // more makes the array access throw.
      val slot = (slotKey xor seed xor 0xffff848f.toInt()) and 0xffff
      // A cached slot returns at once without touching the packed table.
      decryptedStrings[slot]?.let { return it }

      // The !! throws if unpackStrings never filled this slot.
      val chars = encryptedStrings[slot]!!.toCharArray()
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // Even positions take their starting key from the low byte of charKey xor seed and odd
      // positions from the second byte; each is reduced by the table offset and wrapped into
      // 0..255.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256

      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After a char is decoded, its key is rotated right by three bits within a byte and
          // XORed with the decoded char, so each key depends on every earlier char of the same
          // parity; key 1 rotates to 32 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }

      // The result is interned and cached, so later calls for the same slot return the same
      // instance.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
