/*
 * Checks whether a forwarded port can be added next to the existing ones, and returns null when it
 * can or a PortForwardingResult naming the first problem found. validatePort picks a path by
 * configuration kind. Global and per-client direct ports are checked for range, a backend
 * duplicate and a backend cycle. Per-client reversed ports get the same checks on the frontend
 * side, and exposed ports are only range-checked. Every message text comes from decryptString,
 * which decodes the table built in init on first use and caches it per slot, so init has to run
 * before any validation.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {

  /**
   * Encoded texts produced by init, one per slot; decryptString reads them by the slot it derives
   * from its arguments.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache of decoded texts, filled on demand and sized like encryptedStrings, so one slot indexes
   * both arrays.
   */
  private val decryptedStrings: Array<String?>

  // Builds the encoded string table; every chunk is prefixed by its length
  init {
    // Holds at most eight entries; a data block that yields more chunks would run count past the
    // end of the array.
    val strings = arrayOfNulls<String>(8)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 5
    var index = -1
    var key = 4
    var secondPart = false
    // Each pass decodes one chunk; the loop runs over the first block, then over the second block
    // before breaking.
    while (true) {
      index++
      val chars = data.substring(index, index + chunkLength).toCharArray()
      var j = 0
      do {
        // The mask cycles with period seven over the character position and is combined with the
        // block's key, so equal characters at different positions encode differently.
        val mask = when (j % 7) {
          0 -> 114
          1 -> 53
          2 -> 25
          3 -> 74
          4 -> 114
          5 -> 67
          else -> 6
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      // Moves index onto the length character that precedes the next chunk; its code becomes the
      // next chunkLength, and the index++ at the top of the loop steps past it.
      index += chunkLength
      if (index < dataLength) {
        chunkLength = data[index].code
        continue
      }
      // Once the first block is used up, state resets for the second: a new key, a first chunk
      // length taken from a character code, and secondPart set so the next exhaustion ends the
      // loop.
      if (secondPart) break
      data = ""
      dataLength = data.length
      chunkLength = 'C'.code
      index = -1
      key = 48
      secondPart = true
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(8)
  }

  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * Returns null for an acceptable port. Direct and global kinds are tried before reversed and
   * exposed, which only matters for a configuration matching several kinds. A configuration
   * matching none throws IllegalStateException with its class name appended to a decoded message.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    val configuration = port.configuration
    return when {
      configuration.isGlobalForwardedPort() || configuration.isPerClientDirectForwardedPort() -> validateDirectPort(ports, port)
      configuration.isPerClientReversedForwardedPort() -> validateReversePort(ports, port)
      configuration.isExposedPort() -> validateExposedPort(port)
      else -> throw IllegalStateException(decryptString(-181138740 - -18151, -181138740 - -14357, 108172865194821L.toInt()) + configuration::class.simpleName)
    }.also {
      // The result, null included, is logged; the isDebugEnabled guard skips decoding the prefix
      // and building the text when debug output is off.
      if (logger.isDebugEnabled) {
        logger.debug(decryptString(-181138740 - -18150, 181138740 - 16464, 108172865194821L.toInt()) + it, null)
      }
    }
  }

  /**
   * Range check shared by every kind: a number outside PortForwardingConfiguration.validPortsRange
   * yields PortOutOfValidRange carrying both the number and the range, otherwise null.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    return if (portNumber !in PortForwardingConfiguration.validPortsRange) {
      PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }
    else {
      null
    }
  }

  /**
   * Precondition: the port must be global or per-client direct, else require throws
   * IllegalArgumentException. Checks run in the order range, duplicate, cycle, and the first
   * failure is returned, so an out-of-range number never reaches the list queries.
   */
  private fun validateDirectPort(forwardedPorts: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isGlobalForwardedPort() || forwardedPort.configuration.isPerClientDirectForwardedPort()) {
      decryptString(1233630840 + 16238, 1233630840 - 2308, 123159420858134L.toInt()) + forwardedPort.configuration.javaClass.simpleName
    }
    val portNumber = forwardedPort.targetPortNumber
    val validationResult = validatePortInRange(portNumber)
    if (validationResult != null) return validationResult
    // Any existing backend-side port already forwarding this number makes the request a duplicate;
    // the filter functions are extensions brought into scope by ForwardedPortsFilter.
    if (with(ForwardedPortsFilter) { forwardedPorts.filterBackendForwardedPorts(portNumber) }.isNotEmpty()) return PortForwardingResult.PortAlreadyForwarded(portNumber)
    if (isBackendCyclicForwarding(forwardedPorts, portNumber)) return PortForwardingResult.CyclicForwardingError(portNumber)
    return null
  }

  /**
   * Mirror of validateDirectPort for per-client reversed ports, with the duplicate and cycle
   * checks done on the frontend side.
   */
  private fun validateReversePort(forwardedPorts: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      decryptString(417851160 + 10718, 417851160 + 17026, 53653149321735L.toInt()) + forwardedPort.configuration.javaClass.simpleName
    }
    val portNumber = forwardedPort.targetPortNumber
    val validationResult = validatePortInRange(portNumber)
    if (validationResult != null) return validationResult
    if (with(ForwardedPortsFilter) { forwardedPorts.filterFrontendForwardedPorts(portNumber) }.isNotEmpty()) return PortForwardingResult.PortAlreadyForwarded(portNumber)
    if (isFrontendCyclicForwarding(forwardedPorts, portNumber)) return PortForwardingResult.CyclicForwardingError(portNumber)
    return null
  }

  /**
   * Exposed ports are checked for range alone; the list of existing ports is not consulted, so
   * duplicates and cycles are not detected here.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isExposedPort()) {
      decryptString(377612670 - 28840, -377612670 - -37077, 532953522724L.toInt()) + forwardedPort.configuration::class.simpleName
    }
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  /**
   * True when portNumber closes a cycle on either side; the backend check runs first and
   * short-circuits.
   */
  private fun isCyclicForwarding(forwardedPorts: List<ForwardedPort>, portNumber: Int): Boolean {
    if (isBackendCyclicForwarding(forwardedPorts, portNumber)) return true
    if (isFrontendCyclicForwarding(forwardedPorts, portNumber)) return true
    return false
  }

  /**
   * Collects direct ports targeting portNumber and reversed ports whose counterpart is portNumber,
   * then tests every pair. If either group is empty, no pair can form a cycle, so the nested loop
   * is skipped.
   */
  private fun isBackendCyclicForwarding(forwardedPorts: List<ForwardedPort>, portNumber: Int): Boolean {
    val directForwardedPorts = with(ForwardedPortsFilter) { forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directForwardedPorts.isEmpty()) return false
    val reversedForwardedPorts = with(ForwardedPortsFilter) { forwardedPorts.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversedForwardedPorts.isEmpty()) return false
    for (directPort in directForwardedPorts) {
      for (reversePort in reversedForwardedPorts) {
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Same pairing as the backend check with the roles swapped: direct ports are matched by
   * counterpart and reversed ports by target.
   */
  private fun isFrontendCyclicForwarding(forwardedPorts: List<ForwardedPort>, portNumber: Int): Boolean {
    val directForwardedPorts = with(ForwardedPortsFilter) { forwardedPorts.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directForwardedPorts.isEmpty()) return false
    val reversedForwardedPorts = with(ForwardedPortsFilter) { forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversedForwardedPorts.isEmpty()) return false
    for (directPort in directForwardedPorts) {
      for (reversePort in reversedForwardedPorts) {
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * A cycle needs both ends to mirror each other. Direct 8080 with counterpart 9090 and reversed
   * 9090 with counterpart 8080 match on 8080 and then on 9090, giving true; if the reversed
   * counterpart were 8081, the first test returns false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    if (directPort.targetPortNumber != reversePort.counterpartPortNumber) return false
    return directPort.counterpartPortNumber == reversePort.targetPortNumber
  }

  /**
   * Decodes one table entry on first request and caches it; later calls for the same slot return
   * the cached text whatever seed and key are passed.
   */
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The slot is id mixed with key and a constant, cut to 16 bits; callers must supply values
    // that land inside the eight-entry table or the lookup throws.
    val slot = (id xor key xor 0x1af4) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first character picks an offset from a fixed 256-entry table;
      // that first character is itself decoded by the loop below as well.
      val offset = when (chars[0].code and 0xff) {
        0 -> 173
        1 -> 5
        2 -> 96
        3 -> 38
        4 -> 244
        5 -> 81
        6 -> 64
        7 -> 99
        8 -> 235
        9 -> 18
        10 -> 191
        11 -> 141
        12 -> 47
        13 -> 46
        14 -> 53
        15 -> 205
        16 -> 79
        17 -> 231
        18 -> 77
        19 -> 190
        20 -> 121
        21 -> 125
        22 -> 242
        23 -> 102
        24 -> 171
        25 -> 222
        26 -> 184
        27 -> 196
        28 -> 25
        29 -> 135
        30 -> 124
        31 -> 144
        32 -> 156
        33 -> 15
        34 -> 252
        35 -> 139
        36 -> 189
        37 -> 120
        38 -> 83
        39 -> 23
        40 -> 152
        41 -> 158
        42 -> 153
        43 -> 111
        44 -> 44
        45 -> 70
        46 -> 193
        47 -> 136
        48 -> 122
        49 -> 243
        50 -> 49
        51 -> 237
        52 -> 181
        53 -> 4
        54 -> 155
        55 -> 94
        56 -> 202
        57 -> 162
        58 -> 56
        59 -> 63
        60 -> 57
        61 -> 132
        62 -> 74
        63 -> 218
        64 -> 248
        65 -> 6
        66 -> 1
        67 -> 161
        68 -> 232
        69 -> 163
        70 -> 28
        71 -> 253
        72 -> 11
        73 -> 119
        74 -> 188
        75 -> 250
        76 -> 127
        77 -> 206
        78 -> 112
        79 -> 42
        80 -> 228
        81 -> 116
        82 -> 129
        83 -> 95
        84 -> 182
        85 -> 16
        86 -> 72
        87 -> 58
        88 -> 230
        89 -> 142
        90 -> 0
        91 -> 140
        92 -> 220
        93 -> 195
        94 -> 91
        95 -> 138
        96 -> 229
        97 -> 174
        98 -> 247
        99 -> 169
        100 -> 201
        101 -> 194
        102 -> 21
        103 -> 233
        104 -> 179
        105 -> 183
        106 -> 126
        107 -> 100
        108 -> 52
        109 -> 238
        110 -> 212
        111 -> 211
        112 -> 73
        113 -> 157
        114 -> 113
        115 -> 75
        116 -> 109
        117 -> 29
        118 -> 170
        119 -> 118
        120 -> 175
        121 -> 219
        122 -> 249
        123 -> 239
        124 -> 101
        125 -> 22
        126 -> 19
        127 -> 87
        128 -> 150
        129 -> 128
        130 -> 30
        131 -> 221
        132 -> 68
        133 -> 41
        134 -> 37
        135 -> 200
        136 -> 148
        137 -> 93
        138 -> 159
        139 -> 14
        140 -> 151
        141 -> 167
        142 -> 31
        143 -> 9
        144 -> 216
        145 -> 187
        146 -> 3
        147 -> 40
        148 -> 51
        149 -> 223
        150 -> 225
        151 -> 35
        152 -> 85
        153 -> 60
        154 -> 80
        155 -> 10
        156 -> 234
        157 -> 82
        158 -> 192
        159 -> 224
        160 -> 98
        161 -> 86
        162 -> 154
        163 -> 76
        164 -> 36
        165 -> 149
        166 -> 89
        167 -> 92
        168 -> 207
        169 -> 254
        170 -> 210
        171 -> 226
        172 -> 33
        173 -> 115
        174 -> 146
        175 -> 209
        176 -> 17
        177 -> 61
        178 -> 8
        179 -> 39
        180 -> 227
        181 -> 97
        182 -> 177
        183 -> 197
        184 -> 208
        185 -> 69
        186 -> 168
        187 -> 255
        188 -> 172
        189 -> 137
        190 -> 147
        191 -> 27
        192 -> 55
        193 -> 240
        194 -> 48
        195 -> 217
        196 -> 45
        197 -> 164
        198 -> 7
        199 -> 130
        200 -> 32
        201 -> 12
        202 -> 203
        203 -> 145
        204 -> 103
        205 -> 43
        206 -> 180
        207 -> 160
        208 -> 241
        209 -> 178
        210 -> 67
        211 -> 166
        212 -> 84
        213 -> 50
        214 -> 104
        215 -> 78
        216 -> 106
        217 -> 13
        218 -> 108
        219 -> 251
        220 -> 62
        221 -> 185
        222 -> 90
        223 -> 215
        224 -> 71
        225 -> 131
        226 -> 107
        227 -> 214
        228 -> 117
        229 -> 114
        230 -> 165
        231 -> 143
        232 -> 66
        233 -> 105
        234 -> 88
        235 -> 54
        236 -> 20
        237 -> 176
        238 -> 236
        239 -> 110
        240 -> 186
        241 -> 198
        242 -> 204
        243 -> 245
        244 -> 134
        245 -> 123
        246 -> 246
        247 -> 213
        248 -> 2
        249 -> 65
        250 -> 24
        251 -> 59
        252 -> 133
        253 -> 26
        254 -> 34
        else -> 199
      }
      // seed xor key supplies two starting keys: its low byte for even positions and its second
      // byte for odd ones.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // Subtracting the offset can go negative; adding 256 keeps the key in 0..255. For example, a
      // low byte of 10 with an offset of 40 gives -30, which wraps to 226.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each character its key is rotated
      // right by three within eight bits and mixed with the decoded character, so every character
      // depends on the ones before it at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning the decoded text lets repeated lookups share one instance.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
