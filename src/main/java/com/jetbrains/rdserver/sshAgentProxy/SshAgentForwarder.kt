/*
 * Runs a local SSH agent endpoint (a Unix domain socket or a Windows named pipe, chosen by OS) and
 * answers its clients by relaying identity-list and sign requests to a remote agent connection.
 * start() launches a daemon thread that opens the endpoint, completes agentStarted, then serves
 * accepted connections one after another. Each connection is read as 4-byte length-prefixed
 * frames, and each frame is dispatched on its leading type byte and answered with one
 * length-prefixed reply. Lifetime termination closes the endpoint, and the thread's finally block
 * closes it and cleans it up.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import kotlin.concurrent.thread

/**
 * ipcKeyToReuse is only a preferred endpoint key; sshRemoteAgentProxy receives every identities
 * and sign request this agent accepts.
 */
class SshAgentForwarder(val lifetime: Lifetime, private val sshRemoteAgentProxy: SshAgentConnection, private val ipcKeyToReuse: String?) {

  companion object {
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Lazily filled cache, indexed like encryptedStrings, so each entry is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val keyOffsets = intArrayOf(
      109, 209, 237, 219, 180, 229, 46, 91, 2, 61, 212, 218, 184, 200, 48, 127,
      158, 251, 65, 71, 136, 13, 56, 225, 131, 145, 226, 140, 37, 51, 115, 178,
      152, 41, 121, 113, 21, 31, 165, 58, 163, 185, 102, 250, 0, 11, 191, 246,
      186, 194, 112, 255, 242, 224, 18, 199, 103, 33, 141, 133, 188, 40, 89, 98,
      39, 208, 7, 12, 73, 187, 139, 252, 176, 36, 3, 42, 245, 159, 146, 206,
      148, 92, 213, 232, 1, 106, 47, 72, 144, 70, 203, 129, 28, 168, 50, 15,
      195, 174, 93, 117, 26, 75, 214, 166, 249, 52, 125, 116, 204, 149, 202, 49,
      137, 88, 253, 228, 134, 23, 25, 123, 153, 74, 193, 100, 81, 8, 43, 64,
      6, 79, 128, 155, 248, 179, 10, 254, 120, 99, 57, 227, 238, 14, 151, 4,
      96, 114, 233, 235, 85, 169, 177, 247, 142, 156, 197, 231, 87, 240, 126, 16,
      157, 68, 119, 84, 217, 60, 205, 59, 45, 198, 104, 192, 230, 35, 105, 90,
      63, 211, 196, 147, 5, 239, 78, 29, 210, 107, 66, 222, 54, 135, 170, 80,
      17, 172, 110, 86, 20, 160, 124, 150, 118, 215, 62, 201, 27, 101, 69, 243,
      183, 34, 171, 167, 221, 38, 94, 244, 24, 22, 216, 130, 97, 138, 189, 181,
      164, 122, 9, 55, 132, 234, 53, 161, 30, 207, 182, 236, 162, 83, 220, 111,
      241, 77, 44, 95, 67, 82, 190, 175, 32, 19, 154, 173, 223, 76, 143, 108
    )

    private val logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * Chosen once when the companion is initialised; on an OS that is neither Unix nor Windows the
     * initialisation fails with error(), so the class cannot be used there.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error(decryptString(740750535, -740738014, 6574854184793L.toInt()))
    }

    // Splits the packed blobs into length-prefixed chunks and XORs each chunk with the blob's seed
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(34)
      var count = 0
      for ((blob, firstLength, seed) in listOf(Triple("", 8, 66), Triple("", 16, 15))) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          var i = 0
          do {
            val shift = when (i % 7) {
              0 -> 28
              1 -> 34
              2 -> 13
              3 -> 105
              4 -> 44
              5 -> 45
              else -> 71
            }
            chars[i] = (chars[i].code xor (seed xor shift)).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          length = blob[offset].code
          offset++
        }
      }
      return strings
    }

    // Decodes a table entry once and caches the result
    private fun decryptString(id: Int, mask: Int, seed: Int): String {
      // The table index is the low 16 bits of id xor seed xor the constant; it must land in 0..33
      // or the array access throws.
      val index = (id xor seed xor 0xffffebbf.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first encoded char picks an offset from keyOffsets; even and odd positions then use
      // the low and second bytes of mask xor seed, each reduced by that offset modulo 256.
      val offset = keyOffsets[chars[0].code and 0xff]
      val key = mask xor seed
      var evenKey = (key and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((key and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key byte is rotated right by 3 within 8 bits and mixed with the char just decoded,
          // so every position depends on all earlier ones on the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  init {
    // Failures while closing are logged rather than thrown, so termination of the lifetime is
    // never interrupted by this forwarder.
    lifetime.onTermination {
      runCatching {
        close()
      }.getOrLogException(logger)
    }
  }

  /**
   * Computed on first use. A null preference, or a preferred key whose endpoint already exists,
   * makes the factory generate a fresh key.
   */
  val ipcKey: String by lazy {
    // Reuse the given key unless an IPC endpoint with it already exists
    ipcKeyToReuse?.takeUnless { ipcFactory.exists(it) } ?: ipcFactory.generateKey()
  }

  private val agentIpc: SshAgentIpc by lazy {
    ipcFactory.create(ipcKey)
  }

  /**
   * Completed normally by the forwarding thread once the endpoint is open, or exceptionally if
   * opening or the loop fails; start() waits on it.
   */
  private val agentStarted = CompletableDeferred<Unit>()


  @TestOnly
  fun getSshAgentIpc(): SshAgentIpc = agentIpc

  /**
   * Created unstarted so start() controls when it runs; as a daemon it does not keep the JVM
   * alive, and any Throwable escaping startForwarding is logged here.
   */
  private val forwardingThread = thread(start = false, isDaemon = true, name = decryptString(-103690948, -103709625, 54593432987265L.toInt())) {
    try {
      startForwarding()
    } catch (e: Throwable) {
      SshAgentForwarder.logger.error(decryptString(403259820, -403246381, 8340423223820L.toInt()), e)
    }
  }

  private fun startForwarding() {
    val seed = 105693715260091L.toInt()
    try {
      agentIpc.open()
      // Signalled only after open() returns, so start() resumes only once the endpoint exists; if
      // open() throws, the catch blocks complete it exceptionally instead.
      agentStarted.complete(Unit)

      logger.info(decryptString(1134921991, -1134942246, seed))
      // Connections are served sequentially: a second client is not accepted until the current
      // connection's frame loop ends.
      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          val connection = agentIpc.accept()
          connection.use {
            logger.info(decryptString(1134921984, 1134929876, seed))

            try {
              processAcceptedIPC(connection)
            } catch (e: ClosedChannelException) {
              // Rethrown so the outer handler stops the accept loop; any other failure ends only
              // this connection.
              throw e
            } catch (e: Throwable) {
              logger.error(decryptString(1134921985, -1134937970, seed), e)
            }
          }
        } catch (e: ClosedChannelException) {
          logger.info(decryptString(1134921986, 1134944547, seed) + agentIpc.key + decryptString(1134921987, 1134949155, seed) + e.message)
          break
        }
      }
    } catch (e: IOException) {
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(1134921999, -1134934891, seed), e)
    } catch (e: Throwable) {
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(1134921995, 1134924777, seed), e)
    } finally {
      try {
        agentIpc.close()
      } catch (e: IOException) {
        logger.error(decryptString(1134921992, 1134928015, seed), e)
      }
      logger.trace(decryptString(1134921993, -1134924665, seed) + agentIpc.key)
      try {
        agentIpc.cleanup()
      } catch (t: Throwable) {
        SshAgentForwarder.logger.warn(decryptString(1134921994, -1134933709, seed) + t.message)
      }
    }
  }

  /**
   * Frames are read until the client closes the stream, a closed channel is seen, or any other
   * error ends the connection.
   */
  private fun processAcceptedIPC(connection: SshAgentIpc.Streams) {
    val seed = 126004074188273L.toInt()
    DataInputStream(connection.inputStream).use { incomingMessageStream ->
      DataOutputStream(connection.outputStream).use { dataOutputStream ->
        while (true) {
          try {

            // An EOFException here is the normal end, because the client closed between frames.
            val messageLen = incomingMessageStream.readInt()
            if (SshAgentForwarder.logger.isTraceEnabled) logger.trace(decryptString(1676338782, -1676321571, seed) + messageLen)

            // Parsing each frame from its own byte array keeps the outer stream aligned even if a
            // handler reads fewer bytes than the frame holds. A short read at end of stream makes
            // the payload parse hit EOF, and a negative length makes readNBytes throw, which the
            // generic catch logs before dropping the connection.
            val byteArray = incomingMessageStream.readNBytes(messageLen)
            DataInputStream(byteArray.inputStream()).use { payloadStream ->
              processIncomingMessage(payloadStream, dataOutputStream)
            }
          } catch (e: EOFException) {
            //we processed all request and now need to clean up the connection
            logger.info(decryptString(1676338783, -1676318440, seed))
            break
          } catch (e: ClosedChannelException) {
            logger.info(decryptString(1676338780, -1676313148, seed))
            throw e
          } catch (e: Throwable) {
            logger.error(decryptString(1676338781, -1676327155, seed), e)
            break
          }
        }
      }
    }
  }

  /**
   * The reply is built in a buffer first so its total length can be written ahead of it.
   */
  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val seed = 74861869842038L.toInt()
    val messageType = incomingMessageStream.readByte()

    val bytes = ByteArrayOutputStream()
    val dos = DataOutputStream(bytes)

    val SSH_AGENTC_EXTENSION = SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value
    val SSH_AGENTC_REQUEST_IDENTITIES = SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value
    val SSH_AGENTC_SIGN_REQUEST = SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value

    when (messageType) {
      // The extension name is read only for tracing; every extension request gets
      // SSH_AGENT_FAILURE.
      SSH_AGENTC_EXTENSION -> {
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867555, -589867304, seed))

        val extension = incomingMessageStream.readUTF()
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867556, 589876971, seed) + extension)

        dos.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }
      SSH_AGENTC_REQUEST_IDENTITIES -> {
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867553, 589889302, seed))

        // A failed remote call turns into an empty list, so the client gets a valid identities
        // answer with count 0 rather than an error.
        val identities = runCatching {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
        }.onFailure {
          logger.warn(decryptString(-589867554, -589884741, seed), it)
        }.getOrDefault(listOf())

        if (logger.isTraceEnabled) logger.trace(decryptString(-589867567, -589875782, seed))

        dos.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        dos.writeInt(identities.size)
        // Each identity is written as a length-prefixed key blob followed by a length-prefixed
        // comment.
        for ((keyBlob, comment) in identities) {
          dos.writeInt(keyBlob.size)
          dos.write(keyBlob)
          dos.writeInt(comment.size)
          dos.write(comment)
        }
      }
      SSH_AGENTC_SIGN_REQUEST -> {
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867568, -589857933, seed))

        // Key blob, data and flags are read in that order. The sign call is not wrapped, so its
        // exceptions reach processAcceptedIPC, which logs them and drops the connection.
        val keyLen = incomingMessageStream.readInt()
        val key = incomingMessageStream.readNBytes(keyLen)
        val dataLen = incomingMessageStream.readInt()
        val data = incomingMessageStream.readNBytes(dataLen)

        val flags = incomingMessageStream.readInt()

        val response = sshRemoteAgentProxy.sign(SignRequestArg(key, data, flags.toUInt(), agentIpc.requesterProcessInfo))
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867565, -589882729, seed))
        // A result of any other type writes nothing, so the reply frame has length 0.
        if (response is SuccessSignRequestResult) {
          if (logger.isTraceEnabled) logger.trace(decryptString(-589867566, -589887337, seed))
          dos.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
          dos.writeInt(response.signature.size)
          dos.write(response.signature)
        } else if (response is FailureSignRequestResult) {
          if (logger.isTraceEnabled) logger.trace(decryptString(-589867563, -589885542, seed))
          dos.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
        }
      } else -> {
        // The unread remainder of an unknown frame is discarded with its payload stream.
        if (logger.isTraceEnabled) logger.trace(decryptString(-589867564, 589862580, seed) + messageType)
        dos.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }
    }

    // the reply is sent as one length-prefixed message

    val messageBytes = bytes.toByteArray()
    // Example: an identities answer with no keys is 1 type byte plus a 4-byte count, so 5 is
    // written, then those 5 bytes.
    dataOutputStream.writeInt(messageBytes.size)
    dataOutputStream.write(messageBytes)
  }

  suspend fun start() {
    // Calling start while the thread runs fails this check. Calling it after the thread has
    // finished passes the check, but Thread.start then throws IllegalThreadStateException.
    require(!forwardingThread.isAlive) { decryptString(855977072, -855970766, 122547445876689L.toInt()) }

    forwardingThread.start()
    // Suspends until the endpoint is open, and rethrows the exception if opening failed.
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Returns after at most timeoutMs even if the thread is still running; 0 waits without limit,
    // as Thread.join does.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    // Also reached from lifetime termination, so it can run while the forwarding thread is blocked
    // in accept().
    agentIpc.close()
  }
}
