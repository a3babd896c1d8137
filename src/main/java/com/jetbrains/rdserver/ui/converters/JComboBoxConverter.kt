/*
 * Turns a Swing combo box into a remote UI model: a BeComboBox when the component is not editable,
 * or a BeEditorComboBox wrapping the converted editor component when it is. Each entry is passed
 * through the combo's own cell renderer, and the rendered component is converted, so item models
 * follow what Swing would paint. When the model side changes the selection, the index is written
 * back to the Swing component, with the optional before and after hooks in TrackOptions run on
 * either side. For the non-editable form, a list data listener rebuilds the items while the
 * lifetime lasts. Property keys and compared values come from decryptString in the companion,
 * which builds each string on first use and caches it.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Converter for combo boxes of any element type, including nullable ones, since items are passed
 * straight to the renderer.
 */
class JComboBoxConverter<T : Any?> : RdConverter<JComboBox<T>> {
    /**
     * The form is chosen once, from isEditable at conversion time. The enabled flag, default
     * property tracking, a validation mapping and an optional empty border are then applied to
     * whichever control was built.
     */
    override fun convert(
        component: JComboBox<T>,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): BeControl {
        // toInt keeps only the low 32 bits, and that truncated value is the salt passed to
        // decryptString.
        val stringKey = 75676372599977L
         val beControl = if(!component.isEditable) {
            getNonEditable(component, lifetime, trackOptions)
        } else getEditable(component, lifetime, trackOptions)
        beControl.enabled.set(component.isEnabled)
        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, beControl, lifetime)
        // The lambda runs with the tracked property's value and turns it into a validation state
        // on the same control.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component,
            decryptString(-951174990 - -(-26545).toChar().code, 951174990 - 23155, stringKey.toInt()),
            trackOptions, lifetime){
            val lambdaKey = 48191484791183L
            // One value maps to an error and another to a warning, and null maps to passed. Any
            // other value leaves validationResult unchanged.
            if (it == decryptString(1951763370 - 12167, -1951763370 - -27760, lambdaKey.toInt())) beControl.validationResult.set(ValidationResult(ValidationStates.validationError))
            else if (it == decryptString(1951763370 - 12158, 1951763370 - 18036, lambdaKey.toInt())) beControl.validationResult.set(
                ValidationResult(ValidationStates.validationWarning))
            else if(it == null) beControl.validationResult.set(ValidationResult(ValidationStates.validationPassed))
        }
        // Wrapping happens only when the client property equals Boolean true. A null, false or
        // non-Boolean value returns the control unwrapped.
        return if (component.getClientProperty(decryptString(-951174990 - -(-26540).toChar().code,
                951174990 - (-32578).toChar().code, stringKey.toInt())) == true)
            beControl
                .withBorder(BeEmptyBorder())
        else beControl
    }

    /**
     * Items are a one-time snapshot here: no list listener is registered, so later model edits
     * don't reach values.
     */
    private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
        val comboAdapters = convertItems(component) { item, idx ->
            val isSelected = false
            val comp =
                component.renderer.getListCellRendererComponent(JList<T>(), item, idx, isSelected, isSelected)!!
            // Item models get a new TrackOptions that keeps the caller's session, not the caller's
            // own options.
            comp.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }
        // Unlike the items, the editor component is converted with the caller's full trackOptions.
        val control = component.editor.editorComponent.toBeModel(trackOptions, lifetime)
        val beControl = BeEditorComboBox(control)
        beControl.values.addAll(comboAdapters)
        beControl.validationStyle.set(ValidationStyle.Border)

        // Each remote selection change is written back to Swing. An index of -1 clears the Swing
        // selection, and an index outside the model makes JComboBox throw.
        beControl.selectedIndex.change.advise(lifetime) {selectedIndex  ->
            trackOptions.beforeModelChange?.invoke()
            component.selectedIndex = selectedIndex
            trackOptions.afterModelChange?.invoke()
        }

        return beControl
    }

    private fun getNonEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeComboBox {
        // Kept as a local function so refreshValues can rebuild the list the same way the first
        // build did.
        fun convertNonEditableItems() = convertItems(component) { item, idx ->
            val isSelected = false
            val comp =
                component.renderer.getListCellRendererComponent(JList<T>(), item, idx, isSelected, isSelected)!!
            comp.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }
        // This is a var because refreshValues replaces it. The selection callback reads it at call
        // time, so indexOf searches the current list.
        var comboAdapters = convertNonEditableItems()

        // Fallback order: the item at selectedIndex, then the first item, then a renderer output
        // for null at index 0. For example, with selectedIndex -1 and three items, getOrNull gives
        // null and the first item is used.
        val selectedItem = comboAdapters.getOrNull(component.selectedIndex) ?: comboAdapters.firstOrNull() ?: run {
            val isSelected = false
            component.renderer.getListCellRendererComponent(JList<T>(), null, 0, isSelected, isSelected).toBeModel(
                trackOptions,
                lifetime
            )
        }
        val beComboBox = lifetime.combobox(comboAdapters, selectedItem, "", { comboboxItem ->
            if (trackOptions.modelChangeTrack) {
                trackOptions.beforeModelChange?.invoke()
                // The model change may be redirected to another combo box supplied by the track options
                val targetComboBox = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
                // indexOf relies on item i matching model index i, as convertItems builds it.
                // Choosing the third item writes 2. An item that is no longer in the list gives
                // -1, which clears the target's selection.
                targetComboBox.selectedIndex = comboAdapters.indexOf(comboboxItem)
                trackOptions.afterModelChange?.invoke()
            }
        }, { it })

        // Without componentChangeTrack, the item list stays as first built.
        if (trackOptions.componentChangeTrack) {
            val dataListener = object : ListDataListener {
                override fun intervalAdded(e: ListDataEvent?) = refreshValues()

                override fun intervalRemoved(e: ListDataEvent?) = refreshValues()

                override fun contentsChanged(e: ListDataEvent?) = refreshValues()

                // Every event, whatever its range, clears and rebuilds all values. The selected
                // item is not recomputed here.
                private fun refreshValues() {
                    beComboBox.values.clear()
                    comboAdapters = convertNonEditableItems()
                    beComboBox.values.addAll(comboAdapters)
                }
            }
            // The add and remove calls are tied to the lifetime, so the listener leaves the Swing
            // model when the lifetime ends.
            lifetime.bracketIfAlive({ component.model.addListDataListener(dataListener) },
                { component.model.removeListDataListener(dataListener) })
        }

        return beComboBox
    }

    /**
     * Walks the model from 0 to size in order, so result index equals model index. An empty model
     * gives an empty list.
     */
    private fun <R : Any> convertItems(
        component: JComboBox<T>,
        itemConverter: (item: T, idx: Int) -> R
    ): List<R> {
        return mutableListOf<R>().also {
            for (idx in 0 until component.model.size) {
                val item = component.model.getElementAt(idx)
                it.add(itemConverter(item, idx))
            }
        }
    }

    companion object {
        /**
         * Unpacked table, filled once in init and read by slot in decryptString.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Per-slot cache of decryptString results, null until that slot is first requested.
         */
        private val decryptedStrings: Array<String?>

        init {
            // Eleven slots; both unpack calls append to this array through the shared count.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            // Each block holds length-prefixed segments whose chars are masked with the block key
            fun unpack(data: String, firstLength: Int, key: Int) {
                // The first segment's length is given by the caller; each later length is read
                // from the character that follows the previous segment.
                var length = firstLength
                var pos = -1
                while (true) {
                    // Moves past the length character. With firstLength 9: pos becomes 0 and chars
                    // 0 to 8 are read, then pos is 9, data[9] gives the next length, and this
                    // increment starts the next segment at 10.
                    pos++
                    val chars = data.substring(pos, pos + length).toCharArray()
                    var j = 0
                    do {
                        // Each char is XORed with the block key combined with segmentMask(j % 7),
                        // so the mask pattern repeats every seven characters.
                        chars[j] = (chars[j].code xor (key xor segmentMask(j % 7))).toChar()
                        j++
                    } while (j < chars.size)
                    strings[count++] = String(chars).intern()
                    pos += length
                    // The loop ends once pos reaches the end of the data, after a segment has been
                    // stored.
                    if (pos >= data.length) break
                    length = data[pos].code
                }
            }
            unpack("", 9, 79)
            unpack("", 2, 98)
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(11)
        }

        /**
         * j % 7 only yields 0 to 6, so the else branch serves position 6.
         */
        private fun segmentMask(position: Int): Int = when (position) {
            0 -> 79
            1 -> 55
            2 -> 104
            3 -> 72
            4 -> 81
            5 -> 43
            else -> 92
        }

        // Unmasks a stored string on first use and caches the result
        private fun decryptString(id: Int, seed: Int, salt: Int): String {
            // The slot mixes id and salt with a constant and keeps 16 bits. Callers must pass
            // values that land in 0 to 10, or the array access throws.
            val slot = (id xor salt xor 0x55ab) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first char's low byte is read before the loop overwrites it, and its
                // substitution value becomes the offset taken from both keys.
                val offset = substitution(chars[0].code and 0xff)
                val mixed = seed xor salt
                // The even key comes from the low byte of seed xor salt, and the odd key from the
                // next byte. Adding 256 keeps a negative result in 0 to 255: a byte of 10 with an
                // offset of 30 gives -20, which becomes 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys that change as the loop runs, so each
                // output char depends on the outputs before it at the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // For an 8-bit key, this rotates it right by 3 and then XORs in the char
                        // just produced.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and stored, so later calls with the same slot skip the loop.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }

        /**
         * Maps a byte through a fixed table. The input is already masked to 0 to 255, so the else
         * branch is reached only for 255.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 107
            1 -> 253
            2 -> 132
            3 -> 223
            4 -> 94
            5 -> 145
            6 -> 242
            7 -> 166
            8 -> 251
            9 -> 63
            10 -> 22
            11 -> 233
            12 -> 170
            13 -> 157
            14 -> 21
            15 -> 74
            16 -> 82
            17 -> 139
            18 -> 60
            19 -> 112
            20 -> 140
            21 -> 179
            22 -> 35
            23 -> 198
            24 -> 165
            25 -> 77
            26 -> 17
            27 -> 14
            28 -> 218
            29 -> 216
            30 -> 215
            31 -> 67
            32 -> 20
            33 -> 36
            34 -> 153
            35 -> 243
            36 -> 205
            37 -> 240
            38 -> 154
            39 -> 27
            40 -> 146
            41 -> 212
            42 -> 158
            43 -> 51
            44 -> 19
            45 -> 126
            46 -> 167
            47 -> 57
            48 -> 0
            49 -> 138
            50 -> 15
            51 -> 142
            52 -> 54
            53 -> 151
            54 -> 29
            55 -> 249
            56 -> 128
            57 -> 222
            58 -> 185
            59 -> 232
            60 -> 10
            61 -> 181
            62 -> 90
            63 -> 204
            64 -> 120
            65 -> 55
            66 -> 38
            67 -> 190
            68 -> 209
            69 -> 231
            70 -> 135
            71 -> 49
            72 -> 56
            73 -> 124
            74 -> 115
            75 -> 78
            76 -> 160
            77 -> 161
            78 -> 114
            79 -> 131
            80 -> 46
            81 -> 189
            82 -> 108
            83 -> 106
            84 -> 141
            85 -> 48
            86 -> 69
            87 -> 202
            88 -> 149
            89 -> 47
            90 -> 11
            91 -> 81
            92 -> 104
            93 -> 42
            94 -> 58
            95 -> 224
            96 -> 193
            97 -> 255
            98 -> 220
            99 -> 84
            100 -> 173
            101 -> 168
            102 -> 188
            103 -> 30
            104 -> 16
            105 -> 80
            106 -> 116
            107 -> 137
            108 -> 88
            109 -> 133
            110 -> 159
            111 -> 234
            112 -> 24
            113 -> 121
            114 -> 9
            115 -> 229
            116 -> 68
            117 -> 86
            118 -> 3
            119 -> 180
            120 -> 235
            121 -> 33
            122 -> 228
            123 -> 199
            124 -> 225
            125 -> 211
            126 -> 2
            127 -> 119
            128 -> 217
            129 -> 203
            130 -> 109
            131 -> 28
            132 -> 41
            133 -> 7
            134 -> 18
            135 -> 200
            136 -> 248
            137 -> 183
            138 -> 175
            139 -> 208
            140 -> 6
            141 -> 43
            142 -> 76
            143 -> 144
            144 -> 72
            145 -> 59
            146 -> 5
            147 -> 31
            148 -> 169
            149 -> 4
            150 -> 118
            151 -> 125
            152 -> 178
            153 -> 26
            154 -> 37
            155 -> 99
            156 -> 105
            157 -> 134
            158 -> 176
            159 -> 52
            160 -> 70
            161 -> 100
            162 -> 97
            163 -> 96
            164 -> 1
            165 -> 192
            166 -> 207
            167 -> 206
            168 -> 12
            169 -> 50
            170 -> 186
            171 -> 123
            172 -> 194
            173 -> 172
            174 -> 32
            175 -> 250
            176 -> 45
            177 -> 213
            178 -> 226
            179 -> 85
            180 -> 254
            181 -> 79
            182 -> 117
            183 -> 102
            184 -> 110
            185 -> 62
            186 -> 91
            187 -> 174
            188 -> 219
            189 -> 247
            190 -> 92
            191 -> 163
            192 -> 177
            193 -> 98
            194 -> 53
            195 -> 87
            196 -> 197
            197 -> 155
            198 -> 210
            199 -> 191
            200 -> 150
            201 -> 196
            202 -> 152
            203 -> 95
            204 -> 236
            205 -> 237
            206 -> 244
            207 -> 156
            208 -> 182
            209 -> 111
            210 -> 101
            211 -> 241
            212 -> 83
            213 -> 230
            214 -> 75
            215 -> 8
            216 -> 252
            217 -> 238
            218 -> 187
            219 -> 34
            220 -> 89
            221 -> 162
            222 -> 227
            223 -> 113
            224 -> 71
            225 -> 130
            226 -> 39
            227 -> 221
            228 -> 148
            229 -> 147
            230 -> 136
            231 -> 64
            232 -> 171
            233 -> 245
            234 -> 13
            235 -> 122
            236 -> 195
            237 -> 184
            238 -> 129
            239 -> 93
            240 -> 164
            241 -> 44
            242 -> 40
            243 -> 73
            244 -> 61
            245 -> 103
            246 -> 65
            247 -> 127
            248 -> 143
            249 -> 214
            250 -> 25
            251 -> 239
            252 -> 23
            253 -> 201
            254 -> 66
            else -> 246
        }
    }
}
