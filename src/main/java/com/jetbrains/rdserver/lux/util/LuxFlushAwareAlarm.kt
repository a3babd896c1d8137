/*
 * Runs a periodic watchdog on an Alarm owned by the adapter's disposable. After a first delay, it
 * repeatedly checks whether the adapter has collected draw operations while no flush has been
 * reported for longer than the interval. When that happens, it reads the window's repaint manager,
 * buffer strategy, vsync request and root pane state through reflection, then optionally logs,
 * repairs or forces a flush, and schedules itself again. notifyFlush moves the reference time that
 * each check measures from. The companion reads settings once at class initialization, using names
 * produced by decode from a table built by unpackStrings.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Passing adapter.disposable as the Alarm parent ties pending requests to the adapter's lifetime.
 */
class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {
    /**
     * Set at construction, so the first check measures from creation until the first notifyFlush.
     */
    private var lastFlushTime: Instant = Instant.now()

    init {
        // When disabled, nothing is ever scheduled, so inspect never runs and notifyFlush only
        // updates the timestamp.
        if (flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }

    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    private fun inspect() {
        val now = Instant.now()
        // Example: last flush at 1000 ms and now at 1250 ms gives 250, which exceeds the default
        // interval of 100, so the check proceeds.
        val timeSinceLastFlush = now.toEpochMilli() - lastFlushTime.toEpochMilli()
        val drawOperations = adapter.drawOperationsCollected()

        // Each guard uses return@run to leave only this block, so a skipped check still reaches
        // the reschedule below.
        run {
            if (!adapter.isBound()) return@run
            if (drawOperations <= 0) return@run
            // A gap exactly equal to the interval does not count as stalled.
            if (timeSinceLastFlush <= flushAwareIntervalMs) return@run

            val window = adapter.window
            // Assumes the adapter's window is a RootPaneContainer.
            val rootPane = (window as RootPaneContainer).rootPane
            val repaintManager = RepaintManager.currentManager(window)!!

            // Looks up a member property of the repaint manager by a decoded name, makes it
            // accessible and reads it; the !! requires both the property and its value to exist.
            val backBuffer =
                (repaintManager::class.memberProperties.find {
                    it.name == decode(-1577868747, 1577863436, INSPECT_KEY.toInt())
                } as? KProperty1<Any, *>)?.apply {
                    isAccessible = true
                }?.get(repaintManager)!!
            // Keeps only the simple class name after the last dot, for the comparison in the
            // recovery step.
            val backBufferClass = backBuffer::class.java.name.split(".").last()
            val bufferStrategy = window.bufferStrategy
            val vsyncRequested = SwingUtilities3.isVsyncRequested(window)

            // Null when there is no root pane, no matching property or a non-Boolean value; only
            // an explicit false triggers the repair below.
            val doubleBuffered =
                rootPane?.let { pane ->
                    (pane::class.memberProperties.find {
                        it.name == decode(-1577868749, 1577873484, INSPECT_KEY.toInt())
                    } as? KProperty1<Any, *>)?.apply {
                        isAccessible = true
                    }?.get(pane) as? Boolean
                }

            // Builds one warning from the gap, the draw count, the force-flush note and the four
            // probed values, then applies trimIndent to the whole text.
            if (flushAwareInformEnabled) {
                logger.warn(
                    (decode(-1577868751, -1577851183, INSPECT_KEY.toInt()) + timeSinceLastFlush +
                        decode(-1577868752, -1577864470, INSPECT_KEY.toInt()) + drawOperations +
                        decode(-1577868737, -1577858338, INSPECT_KEY.toInt()) + forceFlushMessage +
                        decode(-1577868738, 1577870189, INSPECT_KEY.toInt()) + backBufferClass +
                        decode(-1577868739, 1577855081, INSPECT_KEY.toInt()) + bufferStrategy +
                        decode(-1577868740, 1577856401, INSPECT_KEY.toInt()) + vsyncRequested +
                        decode(-1577868741, 1577859666, INSPECT_KEY.toInt()) + doubleBuffered +
                        decode(-1577868742, 1577876491, INSPECT_KEY.toInt())).trimIndent()
                )
            }

            // Each repair logs a step, then acts only if its probed value is off.
            if (flushAwareAutoRecovery) {
                logger.info(decode(-1577868743, 1577856771, INSPECT_KEY.toInt()))
                logger.info(decode(-1577868744, -1577848633, INSPECT_KEY.toInt()))
                // Replacement happens only when the current buffer's simple class name differs
                // from the expected decoded name.
                if (backBufferClass != decode(-1577868761, -1577849834, INSPECT_KEY.toInt())) {
                    logger.info(decode(-1577868762, 1577849914, INSPECT_KEY.toInt()))
                    // Takes the no-argument declared constructor of a class loaded by a decoded
                    // name.
                    val constructor =
                        Class.forName(decode(-1577868763, -1577846304, INSPECT_KEY.toInt())).getDeclaredConstructor()
                    // Calls on the constructor go through methods resolved at runtime by id
                    try {
                        // The first runtime-resolved call receives true, and the second receives
                        // an empty argument array and yields the object to install; unwrapping
                        // InvocationTargetException rethrows the underlying exception itself.
                        MethodLookup.method(7038932141037924592L, INSPECT_KEY)
                            .invoke(constructor, *MethodLookup.arguments(true))
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    }
                    val injected = try {
                        MethodLookup.method(7008781975869485565L, INSPECT_KEY)
                            .invoke(constructor, *MethodLookup.arguments(arrayOfNulls<Any>(0)))
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    }
                    // Stores the new object in a repaint manager field named by a decoded string.
                    repaintManager.setField(decode(-1577868764, -1577872129, INSPECT_KEY.toInt()), injected)
                }

                logger.info(decode(-1577868765, 1577853150, INSPECT_KEY.toInt()))
                if (bufferStrategy == null) {
                    logger.info(decode(-1577868766, 1577845893, INSPECT_KEY.toInt()))
                    // Creates a two-buffer strategy only when the window has none.
                    window.createBufferStrategy(2)
                }

                logger.info(decode(-1577868767, -1577844907, INSPECT_KEY.toInt()))
                if (!vsyncRequested) {
                    logger.info(decode(-1577868768, -1577851209, INSPECT_KEY.toInt()))
                    SwingUtilities3.setVsyncRequested(window, true)
                }

                logger.info(decode(-1577868753, -1577851582, INSPECT_KEY.toInt()))
                // Compared with false so that an unknown (null) state is left alone.
                if (doubleBuffered == false) {
                    logger.info(decode(-1577868754, -1577851045, INSPECT_KEY.toInt()))
                    // rootPane is non-null here, since doubleBuffered can only be non-null when
                    // rootPane was.
                    rootPane.setField(decode(-1577868755, -1577851857, INSPECT_KEY.toInt()), true)
                }
            }

            // Independent of auto-recovery; it asks the adapter to flush whenever a stall was
            // detected.
            if (flushAwareForceFlush) {
                adapter.flush()
            }
        }

        // Ends the cycle once the alarm is disposed.
        if (isDisposed) return

        schedule(flushAwareIntervalMs)
    }

    private fun schedule(delayMillis: Int) {
        // ModalityState.any() lets checks run even while a modal dialog is open.
        addRequest(this::inspect, delayMillis, ModalityState.any())
    }

    companion object {
        /**
         * Both keys are truncated with toInt() before use; STATIC_KEY serves the companion
         * settings and INSPECT_KEY serves the per-check lookups.
         */
        private const val STATIC_KEY = 129372050107348L

        private const val INSPECT_KEY = 80682538525514L

        // Per-position masks used when unpacking the string table
        private val CHUNK_MASKS = intArrayOf(103, 91, 117, 43, 17, 31, 89)

        // Substitution table for the per-string decoding shift, indexed by the first char
        private val DECODE_SHIFTS = intArrayOf(
            50, 187, 218, 124, 70, 233, 34, 223, 95, 200,
            63, 42, 160, 110, 106, 126, 162, 192, 21, 111,
            238, 89, 177, 102, 250, 76, 198, 93, 140, 145,
            183, 52, 73, 12, 64, 214, 45, 152, 253, 191,
            246, 120, 243, 209, 94, 103, 170, 172, 38, 175,
            69, 59, 202, 150, 178, 116, 169, 105, 41, 100,
            90, 6, 138, 23, 205, 155, 139, 107, 213, 234,
            119, 11, 153, 26, 244, 196, 18, 165, 108, 204,
            194, 109, 158, 248, 230, 20, 125, 67, 222, 60,
            157, 224, 104, 92, 135, 65, 87, 249, 77, 113,
            1, 228, 30, 48, 156, 129, 221, 239, 254, 17,
            217, 56, 28, 39, 245, 215, 117, 81, 149, 173,
            72, 10, 68, 252, 51, 55, 179, 4, 212, 136,
            207, 2, 37, 195, 16, 91, 176, 31, 13, 220,
            163, 143, 180, 181, 57, 78, 235, 190, 98, 147,
            79, 134, 182, 255, 47, 251, 36, 86, 130, 0,
            203, 171, 164, 123, 58, 3, 29, 122, 189, 211,
            206, 186, 83, 54, 237, 43, 219, 193, 15, 133,
            62, 75, 96, 46, 97, 142, 53, 174, 9, 74,
            19, 184, 226, 167, 40, 118, 80, 231, 49, 240,
            7, 188, 141, 132, 84, 131, 35, 85, 128, 236,
            161, 146, 99, 32, 82, 44, 66, 210, 14, 185,
            232, 151, 27, 144, 114, 61, 229, 33, 101, 197,
            8, 88, 71, 127, 168, 199, 216, 247, 148, 5,
            24, 112, 25, 115, 208, 22, 225, 154, 166, 201,
            159, 227, 137, 241, 242, 121
        )

        /**
         * Must be initialized before any decode call; the declaration order of the fields below
         * depends on this.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()

        /**
         * Cache with one slot per table entry, filled lazily by decode.
         */
        private val decodedStrings = arrayOfNulls<String>(40)

        /**
         * Decoded eagerly during class initialization, which also fills the corresponding cache
         * slot.
         */
        private val FLUSH_AWARE_ENABLED_KEY = decode(954788491, -954788593, STATIC_KEY.toInt())

        private val FLUSH_AWARE_INFORM_KEY = decode(954788490, 954786270, STATIC_KEY.toInt())

        private val FLUSH_AWARE_INTERVAL_KEY = decode(954788493, 954762284, STATIC_KEY.toInt())

        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decode(954788492, 954769239, STATIC_KEY.toInt())

        private val FLUSH_AWARE_FORCE_FLUSH_KEY = decode(954788495, -954788219, STATIC_KEY.toInt())

        private val FLUSH_AWARE_AUTO_RECOVERY = decode(954788494, -954763169, STATIC_KEY.toInt())

        /**
         * Defaults to true when the setting is absent; any present value other than "true"
         * (ignoring case) reads as false.
         */
        private val flushAwareEnabled = boolean(decode(954788530, 954778807, STATIC_KEY.toInt()))

        private val flushAwareInformEnabled = boolean(decode(954788533, -954764388, STATIC_KEY.toInt()))

        /**
         * Falls back to 100 ms when the setting is absent or not an integer; this value is both
         * the stall threshold and the recheck period.
         */
        private val flushAwareIntervalMs = int(decode(954788532, -954770821, STATIC_KEY.toInt()), 100)

        /**
         * Delay before the first check, 2000 ms by default.
         */
        private val flushAwareFirstFlushDelayMs = int(decode(954788535, -954791318, STATIC_KEY.toInt()), 2000)

        private val flushAwareForceFlush = boolean(decode(954788534, -954771953, STATIC_KEY.toInt()))

        private val flushAwareAutoRecovery = boolean(decode(954788489, -954793235, STATIC_KEY.toInt()))

        private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

        /**
         * Boolean setting with a fallback default.
         */
        private fun boolean(key: String, default: Boolean = true) =
            readSetting(key)?.toBoolean() ?: default

        /**
         * Integer setting; a value that does not parse yields the default.
         */
        private fun int(key: String, default: Int) =
            readSetting(key)?.toIntOrNull() ?: default

        // Reads a setting through a method resolved at runtime by id
        private fun readSetting(key: String): String? =
            try {
                // Invoked with a null receiver, so the resolved method is static; its result is
                // cast to a nullable String.
                MethodLookup.method(3034642901848331017L, STATIC_KEY)
                    .invoke(null, *MethodLookup.arguments(key)) as String?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }

        /**
         * A getter, so it is re-evaluated on every message; it is empty when force flush is off.
         */
        private val forceFlushMessage
            get() = if (flushAwareForceFlush) decode(-1577868750, -1577853016, INSPECT_KEY.toInt()) else ""

        // Splits the two packed blocks into length-prefixed chunks and unmasks each chunk
        private fun unpackStrings(): Array<String?> {
            // Holds up to 40 entries, matching the size of the decode cache.
            val strings = arrayOfNulls<String>(40)
            var count = 0
            var packed = ""
            // The first chunk of a block has a fixed length; each later chunk's length is read
            // from the character just before it.
            var chunkLength = 7
            // Starting at -1 lets the offset++ at the top of the loop step past each length
            // character, including a virtual one before the first chunk.
            var offset = -1
            var blockKey = 5
            var secondBlock = false
            while (true) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with the block key combined with the mask at its
                    // position modulo 7.
                    chars[j] = (chars[j].code xor (blockKey xor CHUNK_MASKS[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < packed.length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // After the first block runs out, the variables are reset for the second block,
                // which uses its own first-chunk length and key; the loop ends when the second
                // block is exhausted.
                if (secondBlock) break
                packed = ""
                chunkLength = 25
                offset = -1
                blockKey = 59
                secondBlock = true
            }
            return strings
        }

        // Decodes one entry of the string table on first use and caches it
        private fun decode(index: Int, seed: Int, key: Int): String {
            // Maps the index to a table slot by XORing it with the key and a constant, keeping the
            // low 16 bits.
            val slot = (index xor key xor 0xffffc17d.toInt()) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The first encrypted character's low byte selects the shift from the substitution
            // table.
            val shift = DECODE_SHIFTS[chars[0].code and 0xff]
            val mixed = seed xor key
            // The even and odd keys come from the low and second bytes of seed xor key, each
            // reduced by the shift and wrapped back into 0..255.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After each character is decoded, its key becomes an 8-bit right rotation by
                    // 3, XORed with the decoded character.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Later calls with the same slot return the cached string without decoding again.
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
