/*
 * Serves an SSH agent endpoint over a Unix domain socket whose file path is the key. The factory
 * picks a random path in the temp directory. The endpoint opens its server channel when
 * constructed, binds it to the path on open, hands out a stream pair for each accepted connection,
 * and deletes the socket file on cleanup.
 */
package com.jetbrains.rdserver.sshAgentProxy

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** Serves the agent on a Unix domain socket whose path is the key. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  /**
   * Uses only the first eight characters of a random UUID, giving for example
   * /tmp/ssh-agent-1a2b3c4d.sock.
   */
  override fun generateKey(): String =
    Path.of(System.getProperty("java.io.tmpdir"), "ssh-agent-" + UUID.randomUUID().toString().take(8) + ".sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

  override val isOpen: Boolean get() = channel.isOpen
  override val requesterProcessInfo: String? get() = null

  override fun open() {
    // Binding creates the socket file, and it fails if the path already exists; exists() lets
    // callers check this first.
    channel.bind(UnixDomainSocketAddress.of(key))
  }

  override fun accept(): SshAgentIpc.Streams {
    val socket = channel.accept()
    // Closing the Streams closes the accepted socket channel, which ends both streams.
    return SshAgentIpc.Streams(Channels.newInputStream(socket), Channels.newOutputStream(socket), socket)
  }

  override fun close() = channel.close()

  override fun cleanup() {
    // Closing the channel leaves the socket file in place, so cleanup removes it.
    Files.deleteIfExists(Path.of(key))
  }
}
