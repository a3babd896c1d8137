/*
 * Runs one traced attempt to get a connection and hand it to a connector. invoke opens a telemetry
 * span and runs a ConnectionWatchdog under a time limit. If no connection arrives in time, it logs
 * a warning; otherwise it passes the connection to registry.handleConnection with the lifetime and
 * retry flag. Span names and the warning text come from decodeString, which decodes entries built
 * by the companion's init block on first use and caches them by index.
 */
package com.jetbrains.rdserver.session

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.H.H.U.Y
import com.intellij.platform.split.connection.l.y.v.H
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Each instance holds everything one attempt needs; nothing changes after construction, so invoke
 * can be called more than once with the same inputs.
 */
internal class TracedConnectLambda(private val lifetime: Lifetime, private val transport: TransportType, private val connectionName: String, private val registry: ConnectionConnector, private val retryEnabled: Boolean, private val connectionSettings: H) {
    
    /**
     * Suspends until the watchdog yields a connection or the timeout elapses, then either hands
     * off or logs; the span is ended on every exit path.
     */
    suspend fun invoke() {
        val tracer = TelemetryManager.getTracer(RDCT)
        val spanName = decodeString(-1593417990 - -((-5741).toChar().toInt()), 1593417990 - (-5692).toChar().toInt(), 140207614014168L.toInt())
        // Marker span that is started and ended right away
        tracer.spanBuilder((spanName + decodeString(-1593417990 - -((-5742).toChar().toInt()), -1593417990 - -((-903).toChar().toInt()), 140207614014168L.toInt()))).startSpan().end()
        val span = tracer.spanBuilder(spanName).startSpan()
        try {
            span.makeCurrent().use {
                // The nested lifetime ends whenever the outer lifetime ends, so the watchdog's
                // work cannot outlive this session's lifetime.
                val watchdog = ConnectionWatchdog(connectionSettings, lifetime.createNested())
                val defaultPortTimeout = Y.H().y()
                // withTimeoutOrNull gives null instead of throwing when the limit passes, which
                // routes a timeout into the warning branch rather than the catch blocks.
                val connection = withTimeoutOrNull(defaultPortTimeout) {
                    watchdog.invoke(this)
                }
                if (connection == null) {
                    val message = decodeString(-1593417990 - -((-5745).toChar().toInt()), -1593417990 - -((-5500).toChar().toInt()), 140207614014168L.toInt()) + transport + decodeString(-1593417990 - -((-5746).toChar().toInt()), 1593286920 + (-4393).toChar().toInt(), 140207614014168L.toInt()) + connectionName + decodeString(-1593417990 - -((-5743).toChar().toInt()), -1593417990 - -((-8304).toChar().toInt()), 140207614014168L.toInt())
                    LoggerHolder.logger().warn(message)
                } else {
                    // The connection is handed off only while the span is current, so work started
                    // synchronously in handleConnection is attributed to this span.
                    registry.handleConnection(lifetime, connection, EdtScheduler, retryEnabled)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler, so a cancelled coroutine does
            // not mark the span as ERROR.
            throw e
        } catch (e: Throwable) {
            // Any other failure is recorded on the span and still propagated to the caller.
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            span.end()
        }
    }
    
    private fun decodeString(i: Int, j:Int, l: Int): String {
        // The key picks the slot in encodedStrings and decodedStrings; masking to 0xFFFF keeps it
        // non-negative.
        val key = (i xor l xor 0x7A55) and 0xFFFF
    
        if (decodedStrings[key] == null) {
            var chars = encodedStrings[key]!!.toCharArray()
            // The low byte of the first encoded char selects a table entry that offsets both
            // running keys.
            val tableValue = decodeTable[chars[0].code and 0xFF]
            // k1 and k2 come from the low and high bytes of j xor l, minus that table entry and
            // wrapped into 0..255. For example, a byte of 18 with a table entry of 64 gives 18 -
            // 64 = -46, then -46 + 256 = 210.
            var k1 = (((j xor l) shr 0) and 255) - tableValue
            if (k1 < 0) {
                k1 += 256
            }
            var k2 = (((j xor l) shr 8) and 255) - tableValue
            if (k2 < 0) {
                k2 += 256
            }
    
            for (t in chars.indices) {
                if (t % 2 == 0) {
                    chars[t] = (chars[t].code xor k1).toChar()
                    // Each key is re-mixed from the char just decoded, so every char depends on
                    // all earlier chars at the same parity.
                    k1 = (chars[t].code xor ((k1 shl 5) or (k1 ushr 3))) and 255
                } else {
                    chars[t] = (chars[t].code xor k2).toChar()
                    k2 = (chars[t].code xor ((k2 shl 5) or (k2 ushr 3))) and 255
                }
            }
    
            // Interned and cached, so later calls with the same key return the same String without
            // decoding again.
            decodedStrings[key] = chars.concatToString().intern()
        }
        return decodedStrings[key]!!
    }
    
    private companion object {
        private lateinit var encodedStrings:Array<String?>
        private lateinit var decodedStrings:Array<String?>
    
        /**
         * Indexed by a value masked to 0..255.
         */
        private val decodeTable = intArrayOf(206, 194, 92, 199, 18, 51, 211, 243, 207, 13, 135, 58, 120, 82, 46, 83, 154, 34, 236, 43, 35, 218, 27, 221, 214, 73, 0, 114, 29, 248, 205, 66, 190, 235, 249, 77, 86, 220, 7, 28, 64, 55, 222, 165, 10, 252, 129, 197, 93, 84, 239, 162, 173, 217, 16, 232, 113, 48, 119, 107, 198, 36, 181, 213, 143, 187, 180, 23, 159, 100, 4, 132, 223, 254, 170, 134, 127, 72, 215, 219, 184, 45, 117, 44, 171, 115, 238, 225, 145, 148, 226, 1, 158, 153, 122, 202, 203, 111, 80, 183, 42, 65, 164, 70, 19, 32, 25, 255, 201, 97, 110, 224, 157, 102, 139, 9, 247, 244, 94, 69, 85, 176, 105, 246, 78, 179, 233, 210, 61, 126, 195, 160, 62, 172, 192, 104, 5, 40, 8, 101, 67, 242, 161, 163, 152, 33, 3, 240, 89, 250, 87, 174, 96, 229, 49, 60, 20, 146, 37, 208, 90, 75, 12, 118, 155, 182, 24, 189, 245, 228, 142, 47, 227, 57, 147, 88, 237, 30, 17, 167, 54, 50, 212, 116, 193, 140, 133, 95, 79, 175, 71, 188, 103, 204, 149, 108, 191, 31, 144, 106, 15, 169, 156, 74, 76, 130, 112, 11, 186, 216, 168, 137, 21, 251, 141, 6, 231, 166, 241, 38, 125, 99, 209, 98, 26, 121, 150, 53, 56, 185, 136, 178, 14, 253, 63, 39, 109, 138, 177, 59, 2, 91, 151, 200, 234, 81, 230, 123, 196, 52, 124, 128, 22, 131, 68, 41)
        
        // Per-position mask used when splitting the packed source into encoded strings
        private val pieceMask = intArrayOf(26, 9, 24, 75, 123, 80, 43)
        
        /**
         * Splits each packed source into pieces. Each piece's length is the char just before it,
         * and each char is xored with key xor pieceMask[index % 7]. A second pass with a new key
         * and initial length runs once, flagged by lastPart.
         */
        init {
            val strings = arrayOfNulls<String>(8)
            var count = 0
            var source = ""
            var sourceLength = source.length
            var pieceLength = '!'.code
            var offset = -1
            var key = 6
            var lastPart = false
            while (true) {
                offset++
                val chars = source.substring(offset, offset + pieceLength).toCharArray()
                var index = 0
                do {
                    chars[index] = (chars[index].code xor (key xor pieceMask[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                offset += pieceLength
                if (offset < sourceLength) {
                    pieceLength = source[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                sourceLength = source.length
                pieceLength = '\u0014'.code
                offset = -1
                key = 62
                lastPart = true
            }
            encodedStrings = strings
            // The cache is sized to match encodedStrings, so any valid key indexes both arrays.
            decodedStrings = arrayOfNulls(encodedStrings.size)
        }
    }
}
