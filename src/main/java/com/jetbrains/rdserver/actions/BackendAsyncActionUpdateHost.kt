/*
 * Turns the values cached by a suspending action update session into the remote models for
 * actions: per-action presentations, group children lists and inline-action children.
 * dumpUpdateSessionCaches walks the cache entries once, resolves an id for each action and sorts
 * each entry by its property into one of three lists. Groups that have cached children but no
 * cached presentation then get their presentations built concurrently. When a target group is
 * passed, checkResultForTargetGroup logs errors if nothing was collected or if some of its groups
 * have no cached children. decodeString supplies property names, log texts and a key name from a
 * lazily built string table, caching each decoded entry.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Rolling key: the char at chunk position offset is combined with keyTable[offset % 7], so the
 * seven values repeat every seven chars.
 */
private val keyTable =
    intArrayOf(
        125,
        22,
        29,
        83,
        15,
        43,
        43,
    )

// Encoded string table: two blocks, each chunk xor-ed with its block key and the rolling key table
private val encodedStrings by lazy {
    // Seventeen slots, filled in order across both blocks; more than 17 chunks would overflow the
    // array, and decodeString reads the same 17 positions.
    val strings = Array(17) { "" }
    var index = 0
    var offset: Int
    // Each triple holds a block's encoded text, the length of its first chunk and the block key
    // xor-ed into every char of that block.
    val blocks = arrayOf(Triple("", 'W'.code, 33), Triple("", '\u001a'.code, 88))
    for ((encoded, firstCarry, blockKey) in blocks) {
        var carry = firstCarry
        val totalLength = encoded.length
        // pos starts at -1 so the increment at the loop head lands on 0; on later passes the same
        // increment steps past the char that held the next chunk length.
        var pos = -1
        while (true) {
            pos += 1
            val chunk = encoded.substring(pos, pos + carry).toCharArray()
            offset = 0
            while (offset < chunk.size) {
                // The per-char key is blockKey xor keyTable[offset % 7]; xor is its own inverse,
                // so applying the same key twice restores the input.
                chunk[offset] = ((chunk[offset].code xor (blockKey xor keyTable[offset % 7])).toChar())
                offset = (offset + 1)
            }
            strings[index++] = String(chunk).intern()
            pos += carry
            // After the chunk, pos points at the char storing the next chunk length; reaching the
            // end of the text ends the block.
            if (pos >= totalLength) {
                break
            }
            carry = encoded[pos].code
        }
    }
    strings
}
/**
 * One lazily filled slot per table entry; a null slot means that entry has not been decoded yet.
 */
private val decodedCache = arrayOfNulls<String>(17)
private fun decodeString(startIndex: Int, endIndex: Int, seed: Int): String {
    // The table index comes from startIndex, seed and a constant, kept to the low 16 bits, and it
    // must land in 0..16 or the array access throws. endIndex takes no part in the index, only in
    // the keys below.
    val encodedKey = (startIndex xor seed xor 0xFFFF875A.toInt()) and 0xFFFF
    if (decodedCache[encodedKey] == null) {
        val chars = encodedStrings[encodedKey].toCharArray()
        val seedByte: Int =
            when (chars[0].code and 0xFF) {
                0 -> 174
                1 -> 24
                2 -> 29
                3 -> 46
                4 -> 191
                5 -> 149
                6 -> 246
                7 -> 3
                8 -> 96
                9 -> 57
                10 -> 23
                11 -> 129
                12 -> 134
                13 -> 151
                14 -> 41
                15 -> 103
                16 -> 194
                17 -> 85
                18 -> 154
                19 -> 164
                20 -> 207
                21 -> 101
                22 -> 30
                23 -> 68
                24 -> 148
                25 -> 140
                26 -> 9
                27 -> 132
                28 -> 126
                29 -> 99
                30 -> 42
                31 -> 86
                32 -> 175
                33 -> 131
                34 -> 210
                35 -> 20
                36 -> 226
                37 -> 18
                38 -> 91
                39 -> 176
                40 -> 108
                41 -> 58
                42 -> 231
                43 -> 239
                44 -> 211
                45 -> 89
                46 -> 70
                47 -> 247
                48 -> 13
                49 -> 8
                50 -> 254
                51 -> 74
                52 -> 45
                53 -> 212
                54 -> 245
                55 -> 71
                56 -> 81
                57 -> 196
                58 -> 167
                59 -> 35
                60 -> 32
                61 -> 49
                62 -> 172
                63 -> 204
                64 -> 97
                65 -> 187
                66 -> 162
                67 -> 163
                68 -> 123
                69 -> 17
                70 -> 190
                71 -> 104
                72 -> 228
                73 -> 249
                74 -> 93
                75 -> 117
                76 -> 160
                77 -> 94
                78 -> 43
                79 -> 38
                80 -> 88
                81 -> 142
                82 -> 16
                83 -> 7
                84 -> 33
                85 -> 141
                86 -> 224
                87 -> 243
                88 -> 47
                89 -> 137
                90 -> 115
                91 -> 248
                92 -> 65
                93 -> 113
                94 -> 199
                95 -> 75
                96 -> 203
                97 -> 195
                98 -> 72
                99 -> 26
                100 -> 2
                101 -> 225
                102 -> 206
                103 -> 186
                104 -> 82
                105 -> 22
                106 -> 130
                107 -> 200
                108 -> 150
                109 -> 156
                110 -> 106
                111 -> 15
                112 -> 60
                113 -> 19
                114 -> 233
                115 -> 124
                116 -> 11
                117 -> 209
                118 -> 255
                119 -> 146
                120 -> 197
                121 -> 39
                122 -> 0
                123 -> 222
                124 -> 220
                125 -> 28
                126 -> 178
                127 -> 128
                128 -> 102
                129 -> 185
                130 -> 238
                131 -> 1
                132 -> 87
                133 -> 138
                134 -> 84
                135 -> 118
                136 -> 214
                137 -> 44
                138 -> 202
                139 -> 223
                140 -> 230
                141 -> 59
                142 -> 144
                143 -> 14
                144 -> 120
                145 -> 240
                146 -> 241
                147 -> 52
                148 -> 189
                149 -> 34
                150 -> 77
                151 -> 250
                152 -> 198
                153 -> 4
                154 -> 62
                155 -> 27
                156 -> 56
                157 -> 183
                158 -> 135
                159 -> 76
                160 -> 50
                161 -> 168
                162 -> 227
                163 -> 161
                164 -> 127
                165 -> 252
                166 -> 40
                167 -> 235
                168 -> 109
                169 -> 139
                170 -> 217
                171 -> 48
                172 -> 147
                173 -> 213
                174 -> 173
                175 -> 63
                176 -> 69
                177 -> 107
                178 -> 121
                179 -> 237
                180 -> 145
                181 -> 64
                182 -> 182
                183 -> 152
                184 -> 122
                185 -> 95
                186 -> 78
                187 -> 66
                188 -> 253
                189 -> 105
                190 -> 100
                191 -> 90
                192 -> 114
                193 -> 116
                194 -> 153
                195 -> 155
                196 -> 169
                197 -> 180
                198 -> 67
                199 -> 55
                200 -> 170
                201 -> 229
                202 -> 79
                203 -> 232
                204 -> 143
                205 -> 61
                206 -> 51
                207 -> 157
                208 -> 218
                209 -> 181
                210 -> 21
                211 -> 110
                212 -> 166
                213 -> 244
                214 -> 177
                215 -> 36
                216 -> 234
                217 -> 215
                218 -> 221
                219 -> 111
                220 -> 98
                221 -> 73
                222 -> 216
                223 -> 171
                224 -> 37
                225 -> 80
                226 -> 54
                227 -> 201
                228 -> 251
                229 -> 192
                230 -> 112
                231 -> 31
                232 -> 242
                233 -> 5
                234 -> 236
                235 -> 53
                236 -> 184
                237 -> 208
                238 -> 136
                239 -> 165
                240 -> 92
                241 -> 219
                242 -> 193
                243 -> 25
                244 -> 158
                245 -> 205
                246 -> 159
                247 -> 188
                248 -> 83
                249 -> 6
                250 -> 133
                251 -> 10
                252 -> 12
                253 -> 179
                254 -> 119
                else -> 125
            }
        val underlyingSeedInit = seedByte
        // Both keys come from seed xor endIndex: firstKey from its low byte and secondKey from the
        // byte above, each minus seedByte and wrapped into 0..255. For example, a low byte of 10
        // with a seedByte of 24 gives -14, which wraps to 242.
        val offsetValue = seed xor endIndex
        var firstKey = (offsetValue and 0xFF) - underlyingSeedInit
        if (firstKey < 0) {
            firstKey += 256
        }
        var secondKey = ((offsetValue and 0xFFFF) ushr 8) - underlyingSeedInit
        if (secondKey < 0) {
            secondKey += 256
        }
        var index = 0
        while (index < chars.size) {
            // Even and odd positions use separate keys. After each char, the key is rotated right
            // by three within a byte and mixed with the just-decoded char, so each output depends
            // on the earlier chars of the same parity. For example, a key of 242 becomes 30 or 64
            // = 94 before that xor, and the 0xFF mask drops the bits shifted above the byte.
            if (index % 2 == 0) {
                chars[index] = (chars[index].code xor firstKey).toChar()
                firstKey = (firstKey ushr 3) or (firstKey shl 5)
                firstKey = (firstKey xor chars[index].code) and 0xFF
            } else {
                chars[index] = (chars[index].code xor secondKey).toChar()
                secondKey = (secondKey ushr 3) or (secondKey shl 5)
                secondKey = (secondKey xor chars[index].code) and 0xFF
            }
            index++
        }
        // The cache is keyed by table index alone, so a later call reaching the same index returns
        // this text even if its seed or endIndex differ.
        decodedCache[encodedKey] = String(chars).intern()
    }
    return decodedCache[encodedKey]!!
}

/**
 * Logger registered under BackendAsyncActionHost's class and used by the target-group checks
 * below.
 */
private val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)

suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  // Resolved once per call; it creates ids for actions that neither the id provider nor a merge id
  // can name.
  val dynamicActionsIdHolder = session.serviceAsync<DynamicActionsIdHolder>()

  // Ids that already received a presentation from the cache; groups listed here are skipped when
  // missing presentations are computed.
  val presentationsWithIds = hashSetOf<ActionId>()
  // Maps a group id to its group action and is filled only by children entries; a repeated id
  // keeps the last group seen.
  val actionsMap = hashMapOf<ActionId, AnAction>()
  val presentations = arrayListOf<ActionIdAndPresentationModel>()
  val children = arrayListOf<GroupIdAndChildrenModel>()
  // Children taken from a presentation's inline actions, kept apart from the regular children
  // lists.
  val childrenFromGroups = arrayListOf<GroupIdAndChildrenModel>()

  (updateSession as SuspendingUpdateSessionInternal).visitCaches { action, property, value ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) {
      return@visitCaches
    }

    // Actions handled only on the frontend are never sent.
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return@visitCaches
    }

    // Ids are looked up in this order: backend provider, then merge id, then a dynamic id created
    // on demand, so every visited action ends with an id.
    val actionId: ActionId = BackendActionIdProvider.getId(action, session)
                             ?: (action as? ActionWithMergeId)?.mergeId
                             ?: dynamicActionsIdHolder.getOrCreateId(action)

    // the cached property is either a customized presentation or the list of group children
    when (property) {
      // Both branch keys are decoded property names; an entry whose property matches neither is
      // ignored.
      decodeString(-765317730 - -2452, -765317730 - -6107, 58219047006307L.toInt()) -> {
        val customizedPresentation = value as Presentation
        val presentation = customizedPresentation.toModel(action, session)
        presentations.add(ActionIdAndPresentationModel(actionId, presentation))
        presentationsWithIds.add(actionId)
        // The presentation is already recorded, so returning when there are no inline actions
        // loses nothing; otherwise each inline action is converted and null results are dropped.
        val inlineActionGroup = customizedPresentation.getClientProperty(ActionUtil.INLINE_ACTIONS)
                                ?: return@visitCaches
        val models: List<ActionRegistrationModel?> = inlineActionGroup.map { action ->
          converter.createModel(action, options)
        }
        childrenFromGroups.add(GroupIdAndChildrenModel(actionId, models.filterNotNull()))
      }
      decodeString(-765317730 - -2455, -765317730 - -2787, 58219047006307L.toInt()) -> {
        // Unchecked cast: under this property, the cache holds the group's child list.
        val actions = value as List<AnAction>

        // Frontend-only children are dropped, as are children the converter turns into null, so
        // the list may be shorter than the cached one, or empty.
        val newChildren = actions.mapNotNull { action ->
          val hasClientUI = (action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly
          if (hasClientUI) {
            null
          }
          else {
            converter.createModel(action, options)
          }
        }

        // Recording the group lets its presentation be computed later if the cache had none.
        children.add(GroupIdAndChildrenModel(actionId, newChildren))
        actionsMap[actionId] = action
      }
    }
  }

  // updateChildModel runs concurrently for each group lacking a presentation. awaitAll keeps the
  // order of the children list, and coroutineScope returns only after all jobs finish; if one
  // fails, it cancels the rest and rethrows.
  coroutineScope {
    val childrenModels = children.filter { it.id !in presentationsWithIds }
      .map { async { updateChildModel(actionsMap, it, updateSession, session) } }
      .awaitAll()
    // Appended after the cached presentations, so computed ones come last.
    presentations.addAll(childrenModels)
  }

  // These checks only log and never change the returned lists.
  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentations, children, actionsMap)
  }

  // The triple holds, in order: presentations, group children, inline-action children.
  return Triple(presentations, children, childrenFromGroups)
}

/**
 * Logs an error when the collected data looks incomplete for targetGroup: nothing at all, or some
 * of its groups have no cached children. A composite wrapper is checked through the actions it
 * wraps.
 */
private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  session: ClientAppSession,
  presentations: List<ActionIdAndPresentationModel>,
  children: List<GroupIdAndChildrenModel>,
  actionsMap: HashMap<ActionId, AnAction>,
) {
  if (presentations.isEmpty() && children.isEmpty()) {
    // The id in the message comes from the wrapper when targetGroup is one, otherwise from the
    // provider, and may be null.
    val actionId: ActionId? = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decodeString(1701681810 + 37239, 1701681810 + 58517, 107398250474320L.toInt()) +
              targetGroup::class.java.name +
              decodeString(1701681810 + 37244, 1701681810 + 47649, 107398250474320L.toInt()) +
              actionId)
    // With nothing collected, every group would be missing from actionsMap, so the second check is
    // skipped to avoid a duplicate report.
    return
  }
  // A plain group is checked as a one-element list.
  val actions = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)
  // Non-group actions are ignored. Ids found in actionsMap map to null and are dropped, which
  // leaves the ids of groups whose children were not cached, joined into one string.
  val notUpdatedIds = actions
    .asSequence()
    .filterIsInstance<ActionGroup>()
    .mapNotNull {
      val id = BackendActionIdProvider.getId(it, session)
      if (actionsMap[id] == null) {
        id
      }
      else {
        null
      }
    }
    .joinToString(separator = decodeString(1701681810 + 37242, -1701681810 - 49066, 107398250474320L.toInt()))
  // Logged only when at least one group is missing.
  if (notUpdatedIds.isNotEmpty()) {
    LOG.error(decodeString(1701681810 + 37243, -1701681810 - 35783, 107398250474320L.toInt()) + notUpdatedIds)
  }
}

/**
 * Key for a list of actions, named by a decoded string. Key.create makes a new key on each call,
 * so code that stores this value and code that reads it must share this one instance.
 */
val CompositeIdWrapperGroupKey: Key<List<AnAction>> = Key.create(
  decodeString(
    2087945100 - 30352,
    2087945100 - 17331,
    114591934483369L.toInt(),
  ),
)
