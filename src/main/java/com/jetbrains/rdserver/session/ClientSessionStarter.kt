/*
 * Starts a client's project session in a fixed sequence and records it as a telemetry span.
 * ClientSessionStarter.start alternates between the EDT and the caller's context: it notifies the
 * session listener that the session is attached, starts per-client message delivery, initializes
 * the backend solution, preloads project services, and then notifies the listener that services
 * are ready. Each step depends on the one before it, and any failure stops the sequence. The
 * private companion turns encoded text into span and event names and caches each result.
 */
package com.jetbrains.rdserver.session

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Class that is responsible for starting client project session
 */
class ClientSessionStarter(
  private val appSession: RemoteAppSessionImpl,
  private val listenerManager: PerClientProtocolExtListenerManager,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
  private val sessionListener: RemoteClientSessionListener,
  private val lifetimeDefinition: LifetimeDefinition,
) {

  @Suppress("HardCodedStringLiteral")
  suspend fun start(scope: CoroutineScope) {
    // The span is created before the try block so that the finally block can end it on every exit
    // path.
    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decode(-220721880 - -22340, -220721880 - -27008, KEY.toInt()))
      .startSpan()
    try {
      // makeCurrent makes the span the parent context for work started inside the block, and use
      // closes that scope when the block exits.
      span.makeCurrent().use {
        // ModalityState.any() lets the listener run on the EDT even while a modal dialog is
        // showing; the client id element ties the work to this client.
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          sessionListener.afterSessionAttached(lifetimeDefinition.lifetime, projectSession)
        }

        span.addEvent(decode(-220721880 - -22336, 220721880 - 6708, KEY.toInt()))

        // Delivery starts only after listeners have seen the attached session, and before the
        // backend solution is initialized.
        listenerManager.startDeliveringMessages(projectSession, solution)

        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          // This call runs on the EDT without the client id element, unlike the two listener
          // calls.
          initBackendSolution(solution)
        }

        span.addEvent(decode(-220721880 - -22338, -220721880 - -1828, KEY.toInt()))

        // Services are preloaded in the caller's scope, and the following listener call waits
        // until this returns.
        projectSession.preloadServices(scope)

        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          sessionListener.afterServicesInitialized(lifetimeDefinition.lifetime, projectSession, solution)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without touching the span status, so a cancelled start is not
      // recorded as an error.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure marks the span as ERROR and then propagates to the caller.
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  private companion object {
    /**
     * Only the low 32 bits reach decode, because callers pass KEY.toInt().
     */
    private const val KEY = 131705392845567L

    /**
     * The init block cycles through these seven masks by character position, j % 7.
     */
    private val CHUNK_MASKS = intArrayOf(99, 92, 94, 45, 52, 43, 60)

    /**
     * A 256-entry table; the low byte of a string's first character selects the offset that decode
     * subtracts from both starting keys.
     */
    private val BYTE_PERMUTATION = intArrayOf(
      216, 127, 100, 96, 107, 25, 88, 22, 108, 184, 1, 146, 84, 168, 179, 98,
      30, 148, 87, 43, 207, 18, 109, 49, 86, 50, 47, 154, 57, 64, 211, 77,
      141, 110, 144, 115, 114, 9, 157, 202, 92, 183, 137, 40, 169, 248, 16, 193,
      135, 171, 165, 85, 225, 68, 5, 48, 26, 250, 254, 134, 191, 66, 37, 60,
      185, 51, 142, 12, 234, 94, 105, 237, 143, 229, 215, 15, 119, 81, 44, 156,
      221, 232, 32, 120, 224, 247, 159, 245, 56, 162, 76, 243, 140, 46, 158, 246,
      226, 186, 210, 217, 181, 72, 89, 200, 208, 90, 62, 236, 38, 124, 150, 10,
      45, 75, 13, 195, 106, 166, 67, 79, 126, 130, 132, 151, 176, 0, 231, 83,
      164, 149, 160, 172, 93, 2, 65, 209, 4, 82, 122, 39, 54, 55, 24, 61,
      175, 206, 182, 223, 230, 34, 3, 121, 118, 128, 190, 19, 174, 212, 95, 42,
      29, 112, 153, 255, 113, 197, 59, 241, 78, 203, 133, 20, 36, 138, 91, 152,
      129, 170, 111, 201, 58, 178, 244, 27, 189, 101, 228, 204, 125, 104, 7, 188,
      242, 227, 205, 139, 198, 117, 35, 63, 14, 103, 80, 31, 219, 102, 220, 41,
      252, 218, 17, 222, 167, 155, 192, 97, 131, 249, 136, 71, 239, 199, 69, 177,
      145, 163, 53, 161, 240, 28, 74, 21, 123, 52, 214, 6, 147, 23, 233, 251,
      70, 213, 11, 99, 187, 8, 173, 238, 235, 196, 116, 73, 180, 253, 33, 194,
    )

    /**
     * Holds the chunks unpacked by init, indexed by the value decode computes.
     */
    private val encoded: Array<String?>
    /**
     * A lazily filled cache, so each entry is decoded at most once.
     */
    private val decoded: Array<String?>

    init {
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunk = 31
      var pos = -1
      var key = 83
      var firstPart = true
      // Two packed blobs, each split into length-prefixed chunks
      while (true) {
        pos++
        val chars = packed.substring(pos, pos + chunk).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].code
          continue
        }
        if (!firstPart) {
          break
        }
        firstPart = false
        packed = ""
        length = packed.length
        chunk = 37
        pos = -1
        key = 77
      }
      encoded = strings
      decoded = arrayOfNulls(8)
    }

    private fun decode(id: Int, seed: Int, key: Int): String {
      // The index must fall within the eight slots, otherwise the array access throws.
      val index = (id xor key xor 0xffffb693.toInt()) and 0xffff
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        val offset = BYTE_PERMUTATION[chars[0].code and 0xff]
        val mixed = seed xor key
        // The subtraction wraps modulo 256; for example, a low byte of 10 with offset 200 gives
        // -190, which becomes 66.
        var even = (mixed and 0xff) - offset
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions use separate keys; each key is rotated right by 3 within 8 bits
        // and XORed with the character just decoded, so every output depends on all earlier
        // characters at its parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interning lets equal decoded names share one String instance.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }
  }
}
