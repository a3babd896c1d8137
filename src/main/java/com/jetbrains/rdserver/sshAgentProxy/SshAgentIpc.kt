package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * The local endpoint that SSH clients connect to as to an SSH agent.
 */
interface SshAgentIpc {
  val key: String
  val isOpen: Boolean
  /** What is known of the process on the other side of the current connection. */
  val requesterProcessInfo: String?

  fun open()
  fun accept(): Streams
  fun close()
  fun cleanup()

  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val connection: Closeable) : Closeable {
    override fun close() = connection.close()
  }
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}
