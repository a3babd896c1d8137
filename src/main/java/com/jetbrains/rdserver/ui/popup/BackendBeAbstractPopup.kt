/*
 * Turns an AbstractPopup into a protocol popup model for a client session instead of showing a
 * plain Swing window. Each show entry point first records where the popup should appear as a
 * BePopupPositionContext in the shared BePopupSettings, then calls show(owner), which builds the
 * BeAbstractPopup model from those settings. For a non-local session, that model is registered in
 * the session's activePopups under a per-instance id, and removing that entry tears the popup
 * down. When a reflectionHandler is given, most overrides fall back to the AbstractPopup behaviour
 * and the handler receives the model once it is shown.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Without a reflectionHandler, most overrides skip the base class entirely and only update
 * settings or the model. With one, the base method runs first; some setters return after that,
 * while others still copy the value into settings.
 */
internal open class BackendBeAbstractPopup(
    val settings: BePopupSettings,
    var popupContentProvider: BePopupContentProvider,
    /**
     * When set, the popup keeps the original [AbstractPopup] behaviour and the shown popup is
     * passed to [BackendBePopupReflectionHandler.reflectedPopupWasShown].
     */
    private val reflectionHandler: BackendBePopupReflectionHandler? = null,
) : AbstractPopup() {
    companion object {
        /**
         * Filled once when the class is initialised; decryptedStrings is a 38-slot cache with the
         * same indexes, filled lazily by decryptString.
         */
        private val encryptedStrings: Array<String?> = unpackStringPool()
        private val decryptedStrings = arrayOfNulls<String>(38)

        /**
         * incrementAndGet gives the first popup id 1, so ids are unique per process; each id keys
         * activePopups and is the fallback window id in show.
         */
        private val idCounter = AtomicInteger()
        private var flowFlag = false

        fun isHookActive(): Boolean = true

        fun isFlowFlagSet(): Boolean = flowFlag

        fun isAltFlowFlagSet(): Boolean = true

        fun setFlowFlag(value: Boolean) {
            flowFlag = value
        }

        /**
         * Returns the component stored under that data id in the session's ConverterStorage, but
         * only if it is a Window, otherwise null. show stores a BackendPopupWindow under the popup
         * model, and its CLOSE handler finds it again here.
         */
        fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
            val window = ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId)
            return window as? Window
        }

        // Unpacks the encoded string pool: chunks prefixed with their length, each char masked by a per-blob seed.
        private fun unpackStringPool(): Array<String?> {
            val pool = arrayOfNulls<String>(38)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 8
            // Each pass first advances offset past the chunk's length character, so starting at -1
            // makes the first chunk begin at 0 with the initial chunkLength.
            var offset = -1
            var seed = 74
            var secondBlob = false
            while (true) {
                offset++
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                var position = 0
                do {
                    // The mask repeats every 7 positions and is combined with the blob's seed, so
                    // position 9 uses mask 35, the same as position 2.
                    val mask = when (position % 7) {
                        0 -> 64
                        1 -> 25
                        2 -> 35
                        3 -> 50
                        4 -> 92
                        5 -> 90
                        else -> 54
                    }
                    chars[position] = (chars[position].code xor (seed xor mask)).toChar()
                    position++
                } while (position < chars.size)
                // Each decoded chunk takes the next pool slot in order, and the pool holds 38
                // slots.
                pool[count++] = String(chars).intern()
                offset += chunkLength
                // The character right after a chunk gives the length of the next chunk.
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                // The first blob ends in a switch to the second blob, with its own chunk length
                // and seed; the second ending returns the pool.
                if (secondBlob) {
                    return pool
                }
                secondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 13
                offset = -1
                seed = 68
            }
        }

        // Decodes an entry of the string pool on first use and caches it.
        private fun decryptString(selector: Int, keyBits: Int, seed: Int): String {
            // The three arguments are combined into a pool index, and only the low 16 bits are
            // kept; the result must be below 38 or the array access throws.
            val index = (selector xor seed xor 0xffffcf1f.toInt()) and 0xffff
            // Each index is decoded at most once; later calls return the cached, interned string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The shift comes from the first character before it is decoded and is taken off
                // both key bytes. A key byte below zero wraps by adding 256, so 10 minus a shift
                // of 20 gives 246.
                val shift = substitutionKey(chars[0].code and 0xff)
                val mixedKey = keyBits xor seed
                var evenKey = (mixedKey and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by 3 within 8 bits and xored with the decoded character, so
                // every output depends on the earlier characters of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }

        /**
         * A fixed byte-to-byte lookup; its only caller masks the argument to 0..255.
         */
        private fun substitutionKey(value: Int): Int = when (value) {
            0 -> 115
            1 -> 89
            2 -> 3
            3 -> 84
            4 -> 168
            5 -> 187
            6 -> 109
            7 -> 14
            8 -> 194
            9 -> 203
            10 -> 68
            11 -> 220
            12 -> 167
            13 -> 252
            14 -> 166
            15 -> 13
            16 -> 80
            17 -> 19
            18 -> 162
            19 -> 224
            20 -> 180
            21 -> 49
            22 -> 173
            23 -> 250
            24 -> 235
            25 -> 245
            26 -> 29
            27 -> 59
            28 -> 39
            29 -> 5
            30 -> 209
            31 -> 95
            32 -> 54
            33 -> 25
            34 -> 87
            35 -> 174
            36 -> 24
            37 -> 130
            38 -> 20
            39 -> 149
            40 -> 254
            41 -> 190
            42 -> 230
            43 -> 17
            44 -> 143
            45 -> 93
            46 -> 112
            47 -> 189
            48 -> 178
            49 -> 213
            50 -> 155
            51 -> 45
            52 -> 42
            53 -> 74
            54 -> 179
            55 -> 161
            56 -> 136
            57 -> 215
            58 -> 237
            59 -> 231
            60 -> 118
            61 -> 165
            62 -> 171
            63 -> 201
            64 -> 133
            65 -> 18
            66 -> 47
            67 -> 7
            68 -> 196
            69 -> 247
            70 -> 83
            71 -> 206
            72 -> 103
            73 -> 113
            74 -> 239
            75 -> 226
            76 -> 90
            77 -> 185
            78 -> 78
            79 -> 122
            80 -> 33
            81 -> 98
            82 -> 37
            83 -> 88
            84 -> 193
            85 -> 76
            86 -> 92
            87 -> 32
            88 -> 26
            89 -> 0
            90 -> 137
            91 -> 176
            92 -> 157
            93 -> 228
            94 -> 15
            95 -> 114
            96 -> 129
            97 -> 28
            98 -> 99
            99 -> 50
            100 -> 202
            101 -> 43
            102 -> 4
            103 -> 156
            104 -> 40
            105 -> 210
            106 -> 197
            107 -> 191
            108 -> 67
            109 -> 232
            110 -> 110
            111 -> 192
            112 -> 79
            113 -> 125
            114 -> 100
            115 -> 195
            116 -> 104
            117 -> 134
            118 -> 65
            119 -> 138
            120 -> 120
            121 -> 34
            122 -> 9
            123 -> 75
            124 -> 150
            125 -> 146
            126 -> 145
            127 -> 233
            128 -> 158
            129 -> 119
            130 -> 184
            131 -> 58
            132 -> 148
            133 -> 160
            134 -> 177
            135 -> 222
            136 -> 236
            137 -> 102
            138 -> 139
            139 -> 81
            140 -> 73
            141 -> 21
            142 -> 97
            143 -> 186
            144 -> 48
            145 -> 223
            146 -> 23
            147 -> 181
            148 -> 121
            149 -> 30
            150 -> 2
            151 -> 205
            152 -> 229
            153 -> 153
            154 -> 96
            155 -> 111
            156 -> 163
            157 -> 221
            158 -> 70
            159 -> 31
            160 -> 16
            161 -> 246
            162 -> 240
            163 -> 35
            164 -> 211
            165 -> 218
            166 -> 142
            167 -> 66
            168 -> 204
            169 -> 86
            170 -> 147
            171 -> 12
            172 -> 85
            173 -> 214
            174 -> 126
            175 -> 36
            176 -> 127
            177 -> 108
            178 -> 170
            179 -> 46
            180 -> 71
            181 -> 241
            182 -> 243
            183 -> 106
            184 -> 249
            185 -> 183
            186 -> 244
            187 -> 140
            188 -> 61
            189 -> 175
            190 -> 172
            191 -> 6
            192 -> 154
            193 -> 251
            194 -> 135
            195 -> 141
            196 -> 159
            197 -> 198
            198 -> 144
            199 -> 188
            200 -> 217
            201 -> 101
            202 -> 82
            203 -> 248
            204 -> 22
            205 -> 107
            206 -> 69
            207 -> 152
            208 -> 72
            209 -> 212
            210 -> 62
            211 -> 199
            212 -> 131
            213 -> 128
            214 -> 8
            215 -> 41
            216 -> 169
            217 -> 91
            218 -> 77
            219 -> 216
            220 -> 63
            221 -> 116
            222 -> 123
            223 -> 10
            224 -> 64
            225 -> 182
            226 -> 51
            227 -> 255
            228 -> 11
            229 -> 53
            230 -> 225
            231 -> 132
            232 -> 52
            233 -> 151
            234 -> 200
            235 -> 242
            236 -> 105
            237 -> 227
            238 -> 27
            239 -> 238
            240 -> 219
            241 -> 56
            242 -> 55
            243 -> 60
            244 -> 207
            245 -> 253
            246 -> 208
            247 -> 94
            248 -> 164
            249 -> 124
            250 -> 117
            251 -> 38
            252 -> 1
            253 -> 234
            254 -> 57
            else -> 44
        }
    }

    private val popupId = idCounter.incrementAndGet()
    /**
     * isShown and isVisible are set only at the end of show and cleared in dispose; isDisposed
     * stops dispose from running twice.
     */
    private var isShown: Boolean = false
    private var isVisible: Boolean = false
    private var isDisposed: Boolean = false
    /**
     * Built in show, and set back to null when this popup's entry leaves activePopups; code after
     * show reads it with !!.
     */
    private var popupModel: BeAbstractPopup? = null
    /**
     * Nested under Lifetime.Eternal, so it ends only through an explicit terminate: in the
     * activePopups removal callback, or in dispose for non-remote sessions.
     */
    private var modelLifetime: LifetimeDefinition? = null

    init {
        // Runs before any setter or show, so the content provider's changes to settings are in
        // place before the model is built.
        popupContentProvider.modifySettings(settings)
    }

    private fun isOriginalWithReflection(): Boolean = reflectionHandler != null

    /**
     * show fires beforeShown only on the settings list, so listeners are kept in both places, and
     * removeListener takes them out of both.
     */
    override fun addListener(listener: JBPopupListener) {
        super.addListener(listener)
        settings.popupListeners.add(listener)
    }

    /**
     * In reflection mode, only the base class gets the text; otherwise, only settings does.
     */
    override fun setAdText(s: String, alignment: Int) {
        if (isOriginalWithReflection()) {
            super.setAdText(s, alignment)
            return
        }
        settings.setAdText(s)
    }

    /**
     * A new panel is built on each call; a null or empty title gives a plain CaptionPanel with no
     * text.
     */
    override fun getTitle(): CaptionPanel {
        if (isOriginalWithReflection()) return super.getTitle()
        val titleText = settings.title?.getText()
        return if (titleText.isNullOrEmpty()) CaptionPanel() else TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive).also {
            it.setText(titleText)
        }
    }

    override fun setCaption(title: String) {
        if (isOriginalWithReflection()) super.setCaption(title)
        settings.setTitle(title)
    }

    override fun isModalContext(): Boolean = if (isOriginalWithReflection()) super.isModalContext() else settings.isModal

    /**
     * Stored on the content provider and run by the removal callback in show, after cancel.
     */
    override fun setFinalRunnable(finalRunnable: Runnable?) {
        if (isOriginalWithReflection()) {
            super.setFinalRunnable(finalRunnable)
            return
        }
        popupContentProvider.finalRunnable = finalRunnable
    }

    override fun setRequestFocus(requestFocus: Boolean) {
        if (isOriginalWithReflection()) super.setRequestFocus(requestFocus)
        settings.setRequestFocus(requestFocus)
    }

    override fun setMinimumSize(size: Dimension?) {
        if (isOriginalWithReflection()) super.setMinimumSize(size)
        settings.setMinimumSize(size)
    }

    override fun setSpeedSearchAlwaysShown() {
        if (isOriginalWithReflection()) super.setSpeedSearchAlwaysShown()
        settings.setSpeedSearchAlwaysShown(true)
    }

    override fun setSpeedSearchEmptyText(text: String?) {
        if (isOriginalWithReflection()) super.setSpeedSearchEmptyText(text)
        settings.setSpeedSearchEmptyText(text)
    }

    /**
     * Visible only while a model exists, show has run without a later dispose, and the model is
     * bound. Once the removal callback clears popupModel, this returns false.
     */
    override fun isVisible(): Boolean =
        if (isOriginalWithReflection()) {
            super.isVisible()
        } else {
            when {
                popupModel == null -> false
                !isVisible -> false
                else -> popupModel!!.isBound
            }
        }

    /**
     * Persistent only when neither clicking outside nor another window opening cancels the popup.
     */
    override fun isPersistent(): Boolean =
        if (isOriginalWithReflection()) {
            super.isPersistent()
        } else {
            !settings.cancelOnClickOutside && !settings.cancelOnOtherWindowOpen
        }

    override fun showInCenterOf(aComponent: Component) {
        when {
            isOriginalWithReflection() -> {
                super.showInCenterOf(aComponent)
                return
            }
        }
        // A component with no id in the session's ConverterStorage cannot be referenced in a model
        // context, so the base Swing behaviour is used instead.
        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
        if (componentId == null) {
            super.showInCenterOf(aComponent)
            return
        }
        // The component's centre is matched to the popup's top-left corner.
        val relativePoint = BePopupRelativePoint(
            UIElementId(componentId.toString()),
            BeComponentAnchor.CENTER,
            BeComponentAnchor.TOP_LEFT
        )
        trySetContext(BePopupPositionComponentContext(relativePoint))
        show(aComponent)
    }

    override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
        when {
            isOriginalWithReflection() -> {
                super.showUnderneathOf(aComponent)
                return
            }
        }
        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
        if (componentId == null) {
            super.showUnderneathOf(aComponent, useAlignment)
            return
        }
        // The component's bottom-left corner meets the popup's top-left corner, so the popup opens
        // directly below with the left edges aligned.
        val relativePoint = BePopupRelativePoint(
            UIElementId(componentId.toString()),
            BeComponentAnchor.BOTTOM_LEFT,
            BeComponentAnchor.TOP_LEFT
        )
        trySetContext(BePopupPositionComponentContext(relativePoint))
        show(aComponent)
    }

    override fun show(point: RelativePoint) {
        when {
            isOriginalWithReflection() -> {
                super.show(point)
                return
            }
            else -> {
                // An explicitly set preferred size wins over the current size; a null context
                // leaves settings.context as it was.
                val usePreferredSize = content.isPreferredSizeSet
                val size = if (usePreferredSize) content.preferredSize else content.size
                val context = BeBackendContextProvider.getPointContext(settings.session, point, size)
                if (context != null) trySetContext(context)
            }
        }

        show(point.component)
    }

    override fun showInBestPositionFor(dataContext: DataContext) {
        when {
            isOriginalWithReflection() -> {
                super.showInBestPositionFor(dataContext)
                return
            }
        }
        val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
        when {
            // When the context component is not the popup's own content and is under direct
            // transfer, a screen point is worked out here and the RelativePoint overload does the
            // positioning.
            component != null && component != content && component.isUnderDirectTransfer -> {
                val relativePoint = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
                this.show(relativePoint)
                return
            }
            else -> trySetContext(BePopupPositionDataContextContext())
        }
        // component may be null, in which case show runs with no owner.
        show(component)
    }

    override fun showInBestPositionFor(editor: Editor) {
        when {
            isOriginalWithReflection() -> {
                super.showInBestPositionFor(editor)
                return
            }
        }

        // If the editor has no text control id for this session, the call returns without showing
        // anything.
        val id = BackendEditorHost.textControlIdForSession(editor, settings.session) ?: return

        when {
            editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION) != null -> {
                // The anchor is a visual position, converted to a logical line, column and lean
                // for the model.
                val vp: VisualPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)!!
                val lp = editor.visualToLogicalPosition(vp)
                val anchor = BeEditorAnchor(lp.line, lp.column, lp.leansForward)
                trySetContext(BePopupPositionEditorAnchorContext(anchor, id))
            }
            else -> trySetContext(BePopupPositionEditorContext(id))
        }
        show(editor.contentComponent)
    }

    override fun showInScreenCoordinates(owner: Component, point: Point) {
        when {
            isOriginalWithReflection() -> {
                super.showInScreenCoordinates(owner, point)
                return
            }
        }
        trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
        show(owner)
    }

    override fun showInFocusCenter() {
        when {
            isOriginalWithReflection() -> {
                super.showInFocusCenter()
                return
            }
        }
        trySetContext(BePopupPositionFocusContext())
        // The focus context is set first; the focused component only serves as owner and may be
        // null.
        val focusedComponent: Component? = WindowManager.getInstance().getFocusedComponent(project)
        show(focusedComponent)
    }

    override fun showCenteredInCurrentWindow(project: Project) {
        when {
            isOriginalWithReflection() -> return super.showCenteredInCurrentWindow(project)
        }
        trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))
        val currentWindow: Component? = AbstractPopup.getCurrentWindow(project)
        show(currentWindow)
    }

    override fun showImpl(showOptions: PopupShowOptionsBuilder) {
        when {
            isOriginalWithReflection() -> return super.showImpl(showOptions)
        }

        val options = showOptions.build()
        val componentId = ConverterStorage.getComponentId(options.owner, settings.session)
        val ownerAnchor = options.ownerAnchor
        // A component-relative context needs both an owner known to ConverterStorage and an owner
        // anchor; otherwise the screen coordinates from the options are used.
        val context: BePopupPositionContext = when {
            componentId != null && ownerAnchor != null -> BePopupPositionComponentContext(
                BePopupRelativePoint(
                    UIElementId(componentId.toString()), ownerAnchor.toBeComponentAnchor(), options.popupAnchor.toBeComponentAnchor()
                )
            )
            else -> BePopupPositionScreenPointContext(options.screenX, options.screenY)
        }
        trySetContext(context)
        show(options.owner)
    }

    override fun show(owner: Component) {
        // The cast selects the nullable overload below, which holds the actual show logic.
        show(owner as Component?)
    }

    internal fun show(owner: Component?) {
        // Listeners are told before the model or its lifetime exist.
        settings.popupListeners.forEach {
            it.beforeShown(LightweightWindowEvent(this))
        }

        // Each show makes its own lifetime, and the field points to the newest one.
        val modelLifetime = Lifetime.Eternal.createNested()
        this.modelLifetime = modelLifetime

        settings.setOwner(owner)
        // Built after setOwner and after callers' trySetContext, so the model sees both the owner
        // and the position context.
        popupModel = settings.getBeModel(modelLifetime, this, popupContentProvider)
        content.putClientProperty(decryptString(2027128620 + 6304, -2027128620 - 8518, 110894028443840L.toInt()), true)

        // Captured once and used both for modality pumping and for the removal callback below.
        val modalityState = ModalityState.current()
        if (!settings.session.isLocal) {
            val session = settings.session
            val backendModel = BackendPopupModelHost.getInstance(session).uiModel
            // Only a focusable popup in a controller session gets a window stub wrapping the
            // owner's window. When its result becomes CLOSE, that window is found by the model's
            // dataId, or by popupId if unset, and disposed.
            if (settings.focusable && session.isController) {
                ConverterStorage.getInstance(session).storeComponent(
                    BackendPopupWindow(ComponentUtil.getWindow(owner)),
                    popupModel!!, modelLifetime
                )
                popupModel!!.result.advise(modelLifetime) {
                    if (it == DialogResult.CLOSE) {
                        val controlId = popupModel!!.dataId.valueOrNull ?: popupId
                        val popupWindow = getPopupWindow(controlId, session)

                        popupWindow?.dispose()
                    }
                }
            }

            Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
                decryptString(2027128620 + 6301, 2027128620 + 22528, 110894028443840L.toInt()) + popupId +
                    decryptString(2027128620 + 6300, -2027128620 - 30849, 110894028443840L.toInt()) + session.clientId
            )
            PermittedModalityProtocolEntities.getInstance().setModalityForPumping(modelLifetime, popupModel!!, modalityState)
            // Removing this key, from dispose or elsewhere, runs the callback below on the
            // captured modality.
            backendModel.activePopups[popupId] = popupModel!!
            backendModel.activePopups.adviseRemoveItem(modelLifetime, popupId, modalityState) {
                Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
                    decryptString(-1996982520 + 58591, -1996982520 + 39408, 90647281702107L.toInt()) + popupId +
                        decryptString(-1996982520 + 58584, 1996982520 - 58998, 90647281702107L.toInt()) + session.clientId
                )

                setOk(settings.ok)

                // The model is cleared before cancel runs, so cancel's CANCEL assignment is
                // skipped. The lifetime is ended before cancel and the final runnable, which runs
                // last.
                popupModel = null
                BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
                    Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
                        decryptString(-2125300050 - 51113, 2125300050 + 41456, 130277073385535L.toInt()) + session.clientId
                    )
                    modelLifetime.terminate()

                    this@BackendBeAbstractPopup.cancel()

                    popupContentProvider.finalRunnable?.run()
                }
            }
        }

        // beforeShow from the base class runs only for controller sessions.
        if (settings.session.isController) {
            beforeShow()
        }

        if (isOriginalWithReflection()) {
            reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
        }

        // loaded fires before the first resize, which uses the default size.
        popupModel!!.loaded.fire()
        popupModel!!.resize.fire(BeControlSizes.defaultSize)

        UIUtil.markAsShowing(content, true)
        // The owner becomes the foster parent, so the content hierarchy resolves to the owner even
        // though no Swing popup window holds it.
        UIUtil.setFosterParent(content, owner)

        // Only when the base component already sits in a JWindow does its root pane get this popup
        // as a client property.
        val window = SwingUtilities.getWindowAncestor(component)
        (window as? JWindow)?.rootPane?.putClientProperty(decryptString(2027128620 + 6299, -2027128620 - 5131, 110894028443840L.toInt()), this)

        isShown = true
        isVisible = true
    }

    /**
     * Sets the position context unless the settings already carry one.
     */
    private fun trySetContext(popupContext: BePopupPositionContext) {
        // The first context wins, and neither show nor dispose clears it. A later show of the same
        // instance therefore keeps the earlier position.
        if (settings.context != null) return
        settings.context = popupContext
    }

    override fun setSize(size: Dimension) {
        when {
            isOriginalWithReflection() -> super.setSize(size)
        }
        // The size is always recorded, but the model is resized only for a
        // BeLuxPopupContentProvider. For example, 800x600 is sent as BeControlSizeCustom(800,
        // 600).
        settings.size = size

        when {
            popupContentProvider !is BeLuxPopupContentProvider -> return
        }

        val newBeSize = settings.size?.toBeControlSize() ?: BeControlSizes.defaultSize
        popupModel?.resize?.fire(newBeSize)
    }

    override fun getSize(): Dimension =
        settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize

    override fun cancel(e: InputEvent?) {
        // The result becomes CANCEL only while a model exists; the stacking dispatcher is told
        // only when an application instance is present.
        popupModel?.result?.set(DialogResult.CANCEL)
        ApplicationManager.getApplication()?.run { StackingPopupDispatcher.getInstance().onPopupHidden(this@BackendBeAbstractPopup) }
        super.cancel(e)
    }

    override fun pack(width: Boolean, height: Boolean) {
        when {
            isOriginalWithReflection() -> super.pack(width, height)
        }
        // The width and height flags do not affect the model, which is always reset to the default
        // size.
        popupModel?.resize?.fire(BeControlSizes.defaultSize)
    }

    override fun dispose() {
        when {
            isDisposed -> return
        }
        // CLOSE is set first, so the result advice from show disposes the popup window. cancel
        // then moves the result to CANCEL.
        popupModel?.result?.set(DialogResult.CLOSE)
        cancel(null)

        isDisposed = true
        UIUtil.markAsShowing(content, false)

        isShown = false
        isVisible = false

        val session = settings.session
        // For remote sessions, removing the entry triggers the callback from show, which ends the
        // lifetime; otherwise, the lifetime is ended here.
        if (session.isRemote) {
            BackendPopupModelHost.getInstance(session).uiModel.activePopups.remove(popupId)
        } else {
            modelLifetime?.terminate()
        }
        super.dispose()
    }

    override fun isDisposed(): Boolean = if (isOriginalWithReflection()) super.isDisposed() else isDisposed

    override fun getBestPositionFor(dataContext: DataContext): Point = when {
        // Outside reflection mode, positioning is left to the context, so this returns the origin.
        isOriginalWithReflection() -> super.getBestPositionFor(dataContext)
        else -> Point()
    }

    override fun removeListener(listener: JBPopupListener) {
        super.removeListener(listener)
        settings.popupListeners.remove(listener)
    }

    override fun isFocused(): Boolean = if (isOriginalWithReflection()) super.isFocused() else false

    override fun moveToFitScreen() {
        when {
            !isOriginalWithReflection() -> return
        }
        super.moveToFitScreen()
    }

    override fun isNativePopup(): Boolean = if (isOriginalWithReflection()) super.isNativePopup() else false

    override fun setShowHints(show: Boolean) {
        // Intentionally empty.
    }

    /**
     * Keeps the Swing width and height unchanged.
     */
    private fun Dimension.toBeControlSize(): BeControlSize = BeControlSizeCustom(width, height)

    override fun canShow(): Boolean = if (isOriginalWithReflection()) super.canShow() else true

    /**
     * In non-reflection mode, content is always the provider's initial content, which is what show
     * marks as showing and parents to the owner.
     */
    override fun getContent(): JComponent = if (isOriginalWithReflection()) super.getContent() else popupContentProvider.initialContent
}
