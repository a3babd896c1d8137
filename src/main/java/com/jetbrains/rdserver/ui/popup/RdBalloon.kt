/*
 * Implements the IDE Balloon interface on the backend: instead of painting a window, it converts
 * the balloon content into a BeBalloon model and publishes it in the session's shared beBalloons
 * map under a per-instance integer id. show() runs a series of early-return guards, fires
 * beforeShown listeners, registers the content with a ShowingContainer, builds the model, attaches
 * a position context through enrichContext, and subscribes to the model's hide result and to
 * removals from the map. hide(), hide(ok), dispose() and both subscriptions all end in
 * hideAndDispose, which removes the content, terminates the nested lifetime, notifies listeners,
 * removes the map entry and disposes. Many branches depend on flags read from
 * BackendBeAbstractPopup at the moment of each call.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

@Suppress("UnstableApiUsage")
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {
  /**
   * Session-wide map shared with every balloon of this session; this instance only ever writes and
   * removes the key balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested in the popup model host's lifetime; terminating it ends the model conversion and every
   * advise subscription made in show, and isDisposed and wasFadedOut read its state.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime
  /**
   * idCounter is shared in the companion, so ids are distinct per JVM and start at 1, since
   * incrementAndGet runs on a counter that begins at 0.
   */
  private val balloonRdMapId = idCounter.incrementAndGet()
  /**
   * Stays null until show builds the view, which makes both revalidate overloads no-ops before
   * showing.
   */
  private var balloonBeModel: BeBalloon? = null
  /**
   * A set, so adding the same listener twice has no effect; iteration follows insertion order and
   * tolerates listeners added while an event is being fired.
   */
  private val myPopupListeners = CopyOnWriteArraySet<JBPopupListener>()
  private var myOnClickListener: ActionListener? = null
  /**
   * Set to true in show; only the alt-flag branch of hideAndDispose clears it again.
   */
  private var isShown = false
  private var showingContainer: ShowingContainer? = null

  init {
    // Keeps the shared flow flag in step with the alternate one
    val flag = BackendBeAbstractPopup.isAltFlowFlagSet()
    // The alt flag is read before the check, and the flow flag changes only when ActionTimestamp's
    // flow counter is nonzero; with a zero counter construction leaves both flags untouched.
    if (ActionTimestamp.getFlowCounter() != 0) {
      BackendBeAbstractPopup.setFlowFlag(!flag)
    }
  }

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    // A static tracker always reports this same point, so the balloon is never repositioned as
    // components move.
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // A null pane throws at the non-null assertion; the balloon is anchored to the pane's top-left
    // corner and placed above it.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    // Integer division picks the center, so a 201 by 100 component gives the point (100, 50).
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val mode = BackendBeAbstractPopup.isFlowFlagSet()
    // Every trace message in this class is taken from the companion's string table through
    // decryptString.
    logger.trace(decryptString(-77331300 - -20157, -77331300 - -23077, 55482310220907L.toInt()))
    val popup = settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON)
    // With the flow flag clear, content marked with the fake balloon property is never shown.
    if (!mode && popup != null) {
      logger.trace(decryptString(-77331300 - -20156, 77331300 - 23395, 55482310220907L.toInt()))
      return
    }
    // With the flow flag set, the fake balloon value is reused here, so that marker also ends the
    // call at this check.
    val notification = if (mode) popup else settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG)
    if (notification != null) {
      logger.trace(decryptString(-77331300 - -20163, -77331300 - -14221, 55482310220907L.toInt()))
      return
    }
    // A second show is ignored for as long as isShown stays true.
    if (isShown) {
      logger.trace(decryptString(-77331300 - -20162, 77331300 - 8156, 55482310220907L.toInt()))
      return
    }
    val popupComponent = tracker?.component
    // With the flow flag clear, the call returns only when the tracker has a component and that
    // component is hidden; a tracker without a component passes.
    if (popupComponent != null && (if (mode) popupComponent.isVisible else !popupComponent.isVisible)) {
      logger.trace(decryptString(-77331300 - -20161, 77331300 - 457, 55482310220907L.toInt()))
      return
    }

    // Listeners run before isShown is set and before any model exists.
    fireBeforeShown()
    isShown = true
    // A project is looked up from the tracker component's data context only with the flow flag
    // clear and a tracker present; otherwise null goes to ShowingContainer.getInstance.
    val project = if (!mode && tracker != null) tracker.component?.let { DataManager.getInstance().getDataContext(it).getProject() } else null
    showingContainer = ShowingContainer.getInstance(project)
    if (mode) {
      showingContainer!!.add(showingContainer as Component)
    }
    else {
      showingContainer?.add(settings.content)
    }
    // The model is converted under the balloon's own lifetime, so it lives exactly until
    // hideAndDispose terminates that lifetime.
    val model = settings.content.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime)
    val view = BeBalloon(BeBehaviorControl(model), settings.toBeModel())
    // The context is set before the view is published in the map, so the published model already
    // carries it.
    enrichContext(view, tracker, preferredPosition)
    balloonBeModel = view
    // When the client reports a hide result while the alt flag is set, that result becomes the
    // isOk value passed to listeners.
    view.hideWithResult.advise(lifetime) {
      val mode = BackendBeAbstractPopup.isAltFlowFlagSet()
      if (mode) {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-92797560 - -19166, 92797560 - 21380, 29953009147713L.toInt()) + it)
        }
        hideAndDispose(it)
      }
    }
    // Reacts only to the removal of this balloon's own id while the flow flag is clear; additions
    // and other ids return at once, and a removal made elsewhere closes this balloon as not ok.
    beBalloons.adviseAddRemove(lifetime) { add, id, balloon ->
      val mode = BackendBeAbstractPopup.isFlowFlagSet()
      if (!mode && logger.isTraceEnabled) {
        logger.trace(decryptString(1160624850 + (-8382).toChar().code, -1160755920 - -((-5907).toChar().code), 23095199831358L.toInt()) + add + decryptString(1160624850 + (-8381).toChar().code, -1160624850 + -((-11169).toChar().code), 23095199831358L.toInt()) + id)
      }
      if (id != balloonRdMapId || add != AddRemove.Remove || mode) {
        logger.trace(decryptString(1160624850 + (-8383).toChar().code, -1160755920 - -((-10188).toChar().code), 23095199831358L.toInt()))
        return@adviseAddRemove
      }
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1160624850 + (-8384).toChar().code, -1160755920 - -((-2494).toChar().code), 23095199831358L.toInt()) + id)
      }
      hideAndDispose(false)
    }
    // Publishing happens only with the flow flag clear; otherwise the view is built but never
    // entered into the map.
    if (!mode) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-77331300 - -20151, -77331300 - -3651, 55482310220907L.toInt()) + balloonRdMapId + decryptString(-77331300 - -20150, 77331300 - 26215, 55482310220907L.toInt()))
      }
      beBalloons[balloonRdMapId] = view
    }

    // Layout is requested after publication, and BalloonListener subscribers hear of the balloon
    // last.
    view.updateLayout.fire(Unit)
    balloonListener.balloonShown(this)
  }

  @Suppress("UnstableApiUsage")
  private val balloonListener: BalloonListener
    get() = ApplicationManager.getApplication().getMessageBus().syncPublisher(BalloonListener.TOPIC)

  /**
   * Chooses a position context by the kind of component under the point; it returns without
   * setting one when the flow flag is set, the tracker is null or the tracker yields no location.
   */
  private fun enrichContext(beBalloon: BeBalloon, tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val mode = BackendBeAbstractPopup.isFlowFlagSet()
    if (mode || tracker == null) return

    val point = tracker.recalculateLocation(this) ?: return
    val bePreferredPosition = BeUtil.toBePosition(preferredPosition)
    // For a static tracker the component stored in the point is used, since a static tracker may
    // not report one itself.
    val popupComponent = if (!mode && tracker is PositionTracker.Static<Balloon>) point.originalComponent else tracker.component

    if (!mode && popupComponent is EditorComponentImpl) {
      val context = BeBackendContextProvider.getPointContext(session, point, null)
      // A ready editor context from the provider wins; only other results fall through to the
      // context built from the editor below.
      if (context is BePopupPositionEditorContext) {
        beBalloon.context.set(context)
        return
      }

      val editor = popupComponent.editor
      // An editor with no text control for this session gets no context at all.
      val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
      val anchor = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
      beBalloon.context.set(if (anchor == null) {
        BePopupPositionEditorContext(textControlId, bePreferredPosition)
      }
      else {
        // The anchor is kept as a visual position, so it is converted to a logical line and
        // column, keeping leansForward.
        val position = editor.visualToLogicalPosition(anchor)
        BePopupPositionEditorAnchorContext(
          BeEditorAnchor(position.line, position.column, position.leansForward),
          textControlId,
          bePreferredPosition
        )
      })
    }
    else if (popupComponent is EditorGutterComponentEx) {
      val editor = popupComponent.editor as? EditorImpl ?: return
      val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
      // Gutter positions carry only the logical line under the point; the column is always 0.
      beBalloon.context.set(BePopupPositionEditorGutterContext(
        editor.xyToLogicalPosition(point.originalPoint).line,
        0,
        textControlId,
        bePreferredPosition))
    }
    else {
      // Any other component takes the provider's point context with the preferred position, and
      // nothing is set when the provider returns null.
      BeBackendContextProvider.getPointContext(session, point, null, bePreferredPosition)
        ?.let { beBalloon.context.set(it) }
    }
  }

  /**
   * Size and bounds are ignored on this side, since layout is requested from the model through
   * updateLayout.
   */
  override fun getPreferredSize() = Dimension(0, 0)
  override fun setBounds(bounds: Rectangle?) = Unit
  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  /**
   * With the flow flag set only the first registered listener hears beforeShown; otherwise every
   * listener does.
   */
  private fun fireBeforeShown() {
    val mode = BackendBeAbstractPopup.isFlowFlagSet()
    for (popupListener in myPopupListeners) {
      popupListener.beforeShown(LightweightWindowEvent(this))
      if (mode) break
    }
  }

  /**
   * With the alt flag clear only the first registered listener hears onClosed; with it set every
   * listener receives the isOk value.
   */
  private fun fireOnClosed(isOk: Boolean) {
    val mode = BackendBeAbstractPopup.isAltFlowFlagSet()
    for (popupListener in myPopupListeners) {
      popupListener.onClosed(LightweightWindowEvent(this, isOk))
      if (!mode) break
    }
  }

  override fun hide() {
    logger.trace(decryptString(1517790600 + 23296, 1517790600 + (-15868).toChar().code, 57747353112501L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    logger.trace(decryptString(181663020 - 15683, 181663020 - 9630, 66838462707927L.toInt()) + ok + decryptString(181663020 - 15684, -181663020 - -11607, 66838462707927L.toInt()))
    hideAndDispose(ok)
  }

  /**
   * Common end of every close path; the steps run in order: remove content, terminate the
   * lifetime, notify listeners, remove the map entry, dispose.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val mode = BackendBeAbstractPopup.isAltFlowFlagSet()
    logger.trace(decryptString(880266120 + 17197, 880266120 + (-29353).toChar().code, 52231977566613L.toInt()) + isOk)
    if (mode) {
      // On the alt-flag path a terminated lifetime makes repeat calls return here, and dispose()
      // re-entering through Disposer.dispose stops at this point.
      if (lifetimeDefinition.isNotAlive) {
        logger.trace(decryptString(880266120 + 17196, 880266120 + (-21077).toChar().code, 52231977566613L.toInt()))
        return
      }
      logger.trace(decryptString(880266120 + 17199, -880266120 + -((-23092).toChar().code), 52231977566613L.toInt()))
      isShown = false
    }

    if (mode) {
      showingContainer?.remove(settings.content)
    }
    else {
      showingContainer!!.remove(showingContainer as Component)
    }
    logger.trace(decryptString(880266120 + 17198, -880266120 - 31601, 52231977566613L.toInt()))
    // Terminating before the map removal ends the removal subscription first, so removing our own
    // entry does not call back into this method.
    lifetimeDefinition.terminate()
    fireOnClosed(isOk)
    logger.trace(decryptString(880266120 + 17193, -880266120 - 18249, 52231977566613L.toInt()) + balloonRdMapId + decryptString(880266120 + 17192, -880266120 + -((-26609).toChar().code), 52231977566613L.toInt()))
    beBalloons.remove(balloonRdMapId)
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) = Unit
  /**
   * Faded in means show passed its guards and isShown is still true; faded out means the lifetime
   * has been terminated.
   */
  override fun wasFadedIn(): Boolean = isShown
  override fun wasFadedOut(): Boolean = lifetime.isNotAlive

  /**
   * With the flow flag clear this reports disposed once the lifetime has ended; with it set the
   * result is inverted and reports the live state.
   */
  override fun isDisposed(): Boolean {
    val mode = BackendBeAbstractPopup.isFlowFlagSet()
    var res = lifetime.isAlive
    if (!mode) res = !res
    return res
  }

  override fun setTitle(title: String?) {
    // show reads settings when it builds the model, so a title set before show is part of it.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    // Requests a new layout of the shown model; the tracker argument of the overload below is not
    // used.
    balloonBeModel?.updateLayout?.fire(Unit)?: return
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)?: return
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }

  /**
   * Shared across all instances: the string tables, the logger and the id counter.
   */
  companion object {
    /**
     * Filled once at class initialization; decodedStrings is a cache with the same 31 slots,
     * filled lazily by decryptString.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(31)
    private val logger: Logger = Logger.getInstance(RdBalloon::class.java)
    private val idCounter = AtomicInteger()

    // Fills the encoded string table from two packed, length-prefixed segments
    private fun unpackStrings(): Array<String?> {
      // The second segment continues at the index where the first one stopped.
      val table = arrayOfNulls<String>(31)
      var count = unpackSegment("", 7, 115, table, 0)
      count = unpackSegment("", 28, 33, table, count)
      return table
    }

    /**
     * Reads data as a run of chunks: the first has length firstLength, and each later chunk is
     * preceded by one character holding its length; every character is XORed with key combined
     * with a mask chosen by its position modulo 7, and the next free table index is returned.
     */
    private fun unpackSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var pos = 0
      while (true) {
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 42; 1 -> 123; 2 -> 52; 3 -> 104; 4 -> 51; 5 -> 16
            else -> 14
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        pos += chunkLength
        // A length character is read only while data remains, so the loop ends when the position
        // reaches or passes the end.
        if (pos >= data.length) return count
        chunkLength = data[pos].code
        pos++
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      val index = (id xor salt xor 0xf30) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first character's low byte selects a shift that both keys subtract.
      val shift = when (chars[0].code and 0xff) {
        0 -> 65; 1 -> 159; 2 -> 145; 3 -> 27; 4 -> 16; 5 -> 30; 6 -> 134; 7 -> 81
        8 -> 228; 9 -> 222; 10 -> 137; 11 -> 216; 12 -> 74; 13 -> 247; 14 -> 187; 15 -> 13
        16 -> 90; 17 -> 46; 18 -> 230; 19 -> 120; 20 -> 203; 21 -> 129; 22 -> 128; 23 -> 82
        24 -> 218; 25 -> 94; 26 -> 242; 27 -> 193; 28 -> 113; 29 -> 36; 30 -> 183; 31 -> 38
        32 -> 107; 33 -> 227; 34 -> 142; 35 -> 32; 36 -> 22; 37 -> 88; 38 -> 221; 39 -> 102
        40 -> 172; 41 -> 26; 42 -> 189; 43 -> 73; 44 -> 61; 45 -> 58; 46 -> 9; 47 -> 165
        48 -> 211; 49 -> 71; 50 -> 105; 51 -> 114; 52 -> 181; 53 -> 72; 54 -> 173; 55 -> 239
        56 -> 99; 57 -> 207; 58 -> 177; 59 -> 91; 60 -> 19; 61 -> 236; 62 -> 2; 63 -> 176
        64 -> 250; 65 -> 122; 66 -> 116; 67 -> 202; 68 -> 152; 69 -> 200; 70 -> 87; 71 -> 51
        72 -> 171; 73 -> 111; 74 -> 108; 75 -> 209; 76 -> 199; 77 -> 151; 78 -> 219; 79 -> 156
        80 -> 235; 81 -> 69; 82 -> 85; 83 -> 223; 84 -> 174; 85 -> 40; 86 -> 194; 87 -> 29
        88 -> 96; 89 -> 86; 90 -> 106; 91 -> 117; 92 -> 17; 93 -> 168; 94 -> 52; 95 -> 241
        96 -> 4; 97 -> 55; 98 -> 34; 99 -> 70; 100 -> 80; 101 -> 164; 102 -> 83; 103 -> 182
        104 -> 89; 105 -> 77; 106 -> 14; 107 -> 243; 108 -> 45; 109 -> 138; 110 -> 213; 111 -> 198
        112 -> 123; 113 -> 225; 114 -> 18; 115 -> 185; 116 -> 124; 117 -> 50; 118 -> 66; 119 -> 135
        120 -> 154; 121 -> 37; 122 -> 169; 123 -> 43; 124 -> 206; 125 -> 212; 126 -> 75; 127 -> 167
        128 -> 41; 129 -> 253; 130 -> 143; 131 -> 97; 132 -> 104; 133 -> 175; 134 -> 160; 135 -> 92
        136 -> 53; 137 -> 229; 138 -> 147; 139 -> 5; 140 -> 78; 141 -> 220; 142 -> 195; 143 -> 237
        144 -> 60; 145 -> 234; 146 -> 238; 147 -> 205; 148 -> 139; 149 -> 136; 150 -> 35; 151 -> 10
        152 -> 39; 153 -> 47; 154 -> 191; 155 -> 8; 156 -> 246; 157 -> 48; 158 -> 251; 159 -> 101
        160 -> 126; 161 -> 7; 162 -> 42; 163 -> 201; 164 -> 244; 165 -> 76; 166 -> 148; 167 -> 63
        168 -> 0; 169 -> 166; 170 -> 204; 171 -> 245; 172 -> 121; 173 -> 31; 174 -> 12; 175 -> 64
        176 -> 62; 177 -> 127; 178 -> 25; 179 -> 146; 180 -> 208; 181 -> 79; 182 -> 110; 183 -> 180
        184 -> 93; 185 -> 59; 186 -> 178; 187 -> 158; 188 -> 54; 189 -> 252; 190 -> 249; 191 -> 109
        192 -> 214; 193 -> 23; 194 -> 112; 195 -> 21; 196 -> 140; 197 -> 215; 198 -> 141; 199 -> 3
        200 -> 150; 201 -> 119; 202 -> 28; 203 -> 131; 204 -> 44; 205 -> 115; 206 -> 210; 207 -> 132
        208 -> 226; 209 -> 149; 210 -> 20; 211 -> 170; 212 -> 255; 213 -> 233; 214 -> 100; 215 -> 157
        216 -> 98; 217 -> 184; 218 -> 197; 219 -> 144; 220 -> 186; 221 -> 57; 222 -> 125; 223 -> 95
        224 -> 192; 225 -> 161; 226 -> 49; 227 -> 163; 228 -> 231; 229 -> 130; 230 -> 232; 231 -> 155
        232 -> 15; 233 -> 103; 234 -> 190; 235 -> 1; 236 -> 224; 237 -> 33; 238 -> 153; 239 -> 24
        240 -> 133; 241 -> 67; 242 -> 68; 243 -> 84; 244 -> 188; 245 -> 217; 246 -> 196; 247 -> 240
        248 -> 6; 249 -> 118; 250 -> 162; 251 -> 11; 252 -> 56; 253 -> 179; 254 -> 248
        else -> 254
      }
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      // Wraps the key into 0..255; a byte of 10 with a shift of 30 gives -20, which becomes 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys, each updated from the character just decoded, so
      // every character depends on those before it at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte, so 9 becomes 33, then XORed with the
          // decoded character and masked to 8 bits.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is cached, so each index is decoded only once.
      decodedStrings[index] = String(chars).intern()
      return decodedStrings[index]!!
    }
  }
}
