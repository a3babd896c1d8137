/*
 * Builds the Alt+Enter intention popup for a client session: it turns cached intentions into popup
 * model items and runs or previews whichever item the client picks. Each converted item gets a
 * number from a counter shared by all instances. That number is stored in per-instance maps, so
 * later execute, preview and submenu requests can find the action again. Top-level items also keep
 * their cached wrapper, which supplies option actions for submenus and the fix offset for
 * previews. Execution and preview both stop early once the request lifetime, project or editor is
 * gone.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon

/**
 * One instance serves one popup for one editor; its id maps fill during createModel and are read
 * by the model's handlers afterwards.
 */
class AltEnterMenu(
  private val session: ClientProjectSession,
  private val editor: Editor,
) {
  /**
   * Only the top-level convertItem writes here, so only top-level ids can expand a submenu or
   * supply a fix offset.
   */
  private val itemsById: MutableMap<Int, IntentionActionWithTextCaching> = mutableMapOf()
  /**
   * Written by both convertItem overloads, so top-level and nested ids can all be executed or
   * previewed.
   */
  private val actionsById: MutableMap<Int, IntentionAction> = mutableMapOf()

  /**
   * Items are converted first, which fills both maps, and the handlers that read those maps are
   * wired afterwards; isPrepared is set true only once everything is in place.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    return RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true).also { model ->
      model.items.set(RdPopupMenuModelItems(convertItems(cachedIntentions, session), 0, 0))
      model.executeItem.setSuspendPreserveClientId { itemLifetime, id ->
        executeItem(itemLifetime, id)
      }
      model.previewItem.setSuspendPreserveClientId { itemLifetime, id ->
        previewItem(itemLifetime, id)
      }

      // Submenus are built on demand per request; an id that is not in itemsById, such as a nested
      // one, only logs and leaves the submenu unset.
      model.expandSubmenu.viewNotNull(lifetime) { requestLifetime, expandRequest ->
        val key = 95213998641627L
        val intentionActionsWithCaching = itemsById[expandRequest.expandedItem]
        if (intentionActionsWithCaching != null) {
          LOG.debug(decodeString(-1131265170 + -(-9621).toChar().code, 1131265170 + (-6058).toChar().code, key.toInt()) + expandRequest.expandedItem)

          // Options become submenu items through the list overload of convertItems. They go only
          // into actionsById and get kind Other.
          val newModel = RdPopupSubmenuModel(null, true, true)
          newModel.items.set(RdPopupMenuModelItems(convertItems(intentionActionsWithCaching.optionActions, session), 0, 0))
          // No preview handler is wired for submenus; only execution is.
          newModel.executeItem.setSuspendPreserveClientId { itemLifetime, id ->
            executeItem(itemLifetime, id)
          }
          newModel.isPrepared.set(true)
          expandRequest.submenu.set(newModel)
        }
        else {
          LOG.debug(decodeString(-1131265170 + -(-9647).toChar().code, 1131396240 - (-2973).toChar().code, key.toInt()) + expandRequest.expandedItem)
        }
      }

      model.isPrepared.set(true)
    }
  }

  /**
   * Returns true from every early exit (unknown id, dead lifetime, disposed project or editor) and
   * false when dumb mode forbids the action or no PSI file is found. Otherwise it returns whatever
   * executeWithUiInteractionMarker returns.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val action = actionsById[id]
    if (action == null) return true

    // Hints are hidden before the liveness checks, so this happens even when the request is then
    // dropped.
    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return true

    if (session.project.isDisposed) return true

    if (editor.isDisposed) return true

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return false
    }

    // The PSI file is looked up only after documents are committed, so the action sees a tree that
    // matches the editor text.
    val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false
    // The invocation is wrapped with a marker token made from the chosen action.
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(action)) {
      // Inside a non-cancellable section, cancellation of the surrounding coroutine cannot stop
      // chooseActionAndInvoke partway through.
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, action, action.text)
      }
    }
  }

  /**
   * Uses the same guard order as executeItem, but every failure gives null instead of a Boolean.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id]
    if (action == null) return null

    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return null

    if (session.project.isDisposed) return null

    if (editor.isDisposed) return null

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return null
    }
    // The whole preview, including the file lookup, runs in one read action with documents
    // committed.
    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val key = 103210321343777L
      val file = PsiUtilBase.getPsiFileInEditor(editor, session.project)
      if (file == null) return@constrainedReadAction null

      // Nested ids have no cached wrapper, so they fall back to offset -1.
      val fixOffset = itemsById[id]?.fixOffset ?: -1
      val intentionPreviewInfo = IntentionPreviewComputable(session.project, action, file, editor, fixOffset).call()
      // When the preview result has no remote form, null is returned and a trace line records the
      // result's class name and value.
      intentionPreviewInfo.toRd().also { converted ->
        if (converted == null) {
          LOG.trace {
            decodeString(-2037745290 - 27537, -2037745290 - 1273, key.toInt()) + intentionPreviewInfo.javaClass.simpleName +
            decodeString(-2037745290 - 27538, 2037745290 + 21377, key.toInt()) + intentionPreviewInfo
          }
        }
      }
    }
  }

  /**
   * Items left out by isSupported never get an id, so the client cannot refer to them.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions.filter {
      isSupported(it.action, session)
    }.map { convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session) }
  }

  /**
   * The first match wins in this order; for example, an action found in both errorFixes and
   * intentions is reported as ErrorFix.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    if (cachedIntentions.errorFixes.contains(action)) return RdPopupMenuItemKind.ErrorFix
    if (cachedIntentions.inspectionFixes.contains(action)) return RdPopupMenuItemKind.InspectionFix
    if (cachedIntentions.intentions.contains(action)) return RdPopupMenuItemKind.Intention
    if (cachedIntentions.gutters.contains(action)) return RdPopupMenuItemKind.Gutter
    if (cachedIntentions.notifications.contains(action)) return RdPopupMenuItemKind.Notification
    return RdPopupMenuItemKind.Other
  }

  /**
   * Delegates are unwrapped first, so a wrapper reports the priority of the action it wraps.
   */
  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    val unwrapped = IntentionActionDelegate.unwrap(intention)
    if (unwrapped is PriorityAction) {
      return when (unwrapped.priority) {
        PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
        PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
        PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
        PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
        PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
      }
    }
    // Actions that are not PriorityAction send no priority at all rather than NORMAL.
    return null
  }

  /**
   * Passing item.optionActions as children means these options are embedded as nested items and
   * can also be fetched through expandSubmenu.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    // The counter is in the companion, so ids never repeat across menus within the process.
    val id = idCounter.incrementAndGet()
    itemsById[id] = item
    val intention = item.action
    actionsById[id] = intention
    return doConvertItem(intention, id, icon, item.optionActions, kind, session)
  }

  /**
   * Only actions that are also AnAction can have a registered id; any other action yields null.
   */
  private fun tryGetActionId(intention: IntentionAction): String? {
    if (intention is AnAction) {
      return ActionManager.getInstance().getId(intention)
    }
    return null
  }

  /**
   * The controller session keeps every action, while any other session loses
   * RunInspectionIntention entries.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    if (projectSession.isController) return true
    return action !is RunInspectionIntention
  }

  /**
   * Nested items are converted with empty children, so the recursion stops after one level of
   * options.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions.filter { isSupported(it, session) }.map { convertItem(it, emptyList(), session) }
  }

  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    // The icon comes from Iconable.getIcon with flags 0, and is null for actions that do not
    // implement Iconable.
    val icon = if (intention is Iconable) {
      intention.getIcon(0)
    }
    else {
      null
    }
    val id = idCounter.incrementAndGet()
    actionsById[id] = intention
    return doConvertItem(intention, id, icon, children, RdPopupMenuItemKind.Other, session)
  }

  /**
   * Shared by both conversion paths; the submenu flag is true exactly when children is non-empty,
   * and those children are converted here recursively.
   */
  private fun doConvertItem(
    intention: IntentionAction,
    itemId: Int,
    icon: Icon?,
    children: List<IntentionAction>,
    kind: RdPopupMenuItemKind,
    session: ClientProjectSession,
  ): RdPopupMenuModelItem {
    // Only CustomizableIntentionAction supplies display properties; other actions send null.
    val rdCustomizableIntentionActionProperties = when (intention) {
      is CustomizableIntentionAction -> {
        RdCustomizableIntentionActionProperties(intention.isShowIcon, intention.isSelectable, intention.isShowSubmenu, intention.tooltipText)
      }
      else -> null
    }
    return RdPopupMenuModelItem(
      itemId,
      icon?.toModel(),
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.let {
        // Only the first string form of the shortcut set is sent; with no shortcut, or an empty
        // presentation, this stays null.
        it.getStringPresentation()?.firstOrNull()?.toRichAttributedText()
      },
      tryGetActionId(intention),
      null,
      null,
      false,
      true,
      children.isNotEmpty(),
      false,
      convertItems(children, session),
      kind,
      getPriority(intention),
      rdCustomizableIntentionActionProperties,
    )
  }

  companion object {
    private val LOG = Logger.getInstance(AltEnterMenu::class.java)
    /**
     * Shared across instances, so item ids keep increasing for as long as the class is loaded.
     */
    private val idCounter = AtomicInteger()

    @JvmStatic
    var stringTable: Array<String?>? = null

    init {
      stringTable = arrayOfNulls(5)
    }

    /**
     * encodedTable and decodedCache each have 20 slots, and decodeString uses the same slot index
     * in both.
     */
    private val encodedTable = arrayOfNulls<String>(20)
    private val decodedCache = arrayOfNulls<String>(20)

    init {
      // The table is stored as length-prefixed segments, each XOR-masked with a per-source key.
      var count = 0
      var source = ""
      var segmentLength = 7
      var mask = 72
      var position = -1
      var lastSource = false
      while (true) {
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val salt = when (index % 7) {
            0 -> 35
            1 -> 23
            2 -> 2
            3 -> 42
            4 -> 114
            5 -> 12
            else -> 62
          }
          chars[index] = (chars[index].code xor (mask xor salt)).toChar()
          index++
        } while (index < chars.size)
        encodedTable[count++] = String(chars).intern()
        position += segmentLength
        if (position < source.length) {
          segmentLength = source[position].code
          continue
        }
        if (lastSource) break
        source = ""
        segmentLength = 31
        mask = 15
        position = -1
        lastSource = true
      }
    }

    private val switchTable = intArrayOf(
      72, 6, 244, 204, 180, 223, 127, 164, 215, 64,
      130, 157, 240, 58, 154, 182, 179, 124, 19, 38,
      222, 92, 110, 144, 26, 251, 49, 232, 1, 241,
      14, 8, 158, 229, 27, 89, 202, 238, 91, 50,
      197, 76, 216, 75, 170, 141, 160, 78, 185, 196,
      40, 51, 205, 221, 34, 172, 207, 243, 115, 73,
      142, 22, 125, 230, 213, 113, 183, 186, 65, 228,
      239, 250, 102, 24, 254, 35, 152, 181, 226, 219,
      134, 44, 79, 3, 117, 82, 21, 177, 55, 210,
      7, 47, 80, 153, 17, 43, 203, 191, 155, 227,
      42, 46, 99, 28, 71, 5, 81, 192, 95, 145,
      171, 187, 217, 85, 161, 120, 114, 139, 119, 150,
      60, 247, 41, 148, 189, 190, 175, 174, 121, 133,
      112, 108, 90, 225, 106, 107, 200, 193, 163, 103,
      167, 15, 63, 140, 209, 249, 54, 252, 53, 220,
      156, 83, 149, 194, 23, 248, 93, 246, 198, 168,
      255, 242, 62, 166, 173, 33, 126, 184, 100, 11,
      57, 123, 12, 169, 104, 195, 94, 18, 212, 70,
      162, 201, 233, 31, 146, 208, 135, 109, 52, 98,
      159, 236, 188, 111, 231, 30, 116, 147, 234, 69,
      67, 59, 237, 37, 165, 206, 56, 143, 20, 0,
      61, 36, 151, 97, 224, 68, 84, 214, 132, 253,
      178, 138, 13, 128, 48, 218, 129, 77, 211, 235,
      16, 96, 88, 2, 9, 136, 39, 74, 32, 10,
      45, 4, 118, 86, 176, 87, 101, 199, 245, 122,
      137, 25, 29, 105, 66, 131
    )

    // Decodes one entry of the string table and caches the result.
    private fun decodeString(slotSeed: Int, keySeed: Int, key: Int): String {
      // The slot comes from the low 16 bits of the XOR of the two inputs and a constant. It must
      // fall within the 20 table slots, or the array access throws.
      val slot = (slotSeed xor key xor 30934) and 65535
      // Each slot is decoded once, and every later call returns the cached interned string.
      if (decodedCache[slot] == null) {
        val chars: CharArray = encodedTable[slot]!!.toCharArray()
        // The shift is read from switchTable at the low byte of the first encoded char.
        val shift = switchTable.get(chars[0].code and 255)
        // For example, if keySeed xor key is 0x1234, the even key starts from 0x34 and the odd key
        // from 0x12, each minus the shift. A negative result has 256 added to it.
        val low = ((keySeed xor key) and 255) - shift
        var evenKey = if (low < 0) low + 256 else low
        val high = (((keySeed xor key) and 65535).ushr(8)) - shift
        var oddKey = if (high < 0) high + 256 else high
        for (position in chars.indices) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // Each decoded char feeds the next key of the same parity: the key becomes the char
            // XOR the key rotated within a byte, masked to 8 bits, so even and odd positions form
            // two separate chains.
            evenKey = (chars[position].code xor ((evenKey shl 5) or evenKey.ushr(3))) and 255
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = (chars[position].code xor ((oddKey shl 5) or oddKey.ushr(3))) and 255
          }
        }
        decodedCache[slot] = String(chars).intern()
      }
      return decodedCache[slot]!!
    }
  }
}
