/*
 * Serves an SSH agent endpoint over a Windows named pipe whose name is the key, calling the kernel
 * through JNA. open only sets a flag. Each accept creates a new pipe instance and blocks until a
 * client connects, then wraps the handle in input and output streams; closing them disconnects and
 * closes the handle. close clears the flag and connects a throwaway client, so a blocked accept
 * wakes up, sees the flag and fails with ClosedChannelException. The flag is volatile because
 * close may run on another thread than a blocked accept.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.ClosedChannelException
import java.util.UUID

/** Serves the agent on a Windows named pipe whose path is the key. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = File(key).exists()

  /**
   * Names live in the pipe namespace, for example \\.\pipe\ssh-agent-1a2b3c4d; exists() checks
   * that name through File.
   */
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID().toString().take(8)

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeSshAgentIpc(key)
}

private class WindowsNamedPipeSshAgentIpc(override val key: String) : SshAgentIpc {
  private val kernel = Kernel32.INSTANCE

  @Volatile
  override var isOpen: Boolean = false
  override val requesterProcessInfo: String? get() = null

  override fun open() {
    // No kernel object exists until accept creates a pipe instance.
    isOpen = true
  }

  override fun accept(): SshAgentIpc.Streams {
    if (!isOpen) throw ClosedChannelException()
    // A byte-mode, blocking pipe; unlimited instances let each accept create a new instance while
    // earlier connections stay open.
    val pipe = kernel.CreateNamedPipe(key, WinBase.PIPE_ACCESS_DUPLEX, WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT,
                                      WinBase.PIPE_UNLIMITED_INSTANCES, BUFFER_SIZE, BUFFER_SIZE, 0, null)
    if (pipe == WinBase.INVALID_HANDLE_VALUE) throw IOException("CreateNamedPipe failed: " + kernel.GetLastError())
    // A client that connected between CreateNamedPipe and ConnectNamedPipe makes the call fail
    // with ERROR_PIPE_CONNECTED, which counts as success. The flag is checked again because the
    // wake-up client from close also arrives here.
    if (!kernel.ConnectNamedPipe(pipe, null) && kernel.GetLastError() != WinError.ERROR_PIPE_CONNECTED || !isOpen) {
      kernel.CloseHandle(pipe)
      // Once the endpoint is closed, the failure is reported as a closed channel rather than an
      // I/O error.
      throw if (isOpen) IOException("ConnectNamedPipe failed: " + kernel.GetLastError()) else ClosedChannelException()
    }
    return SshAgentIpc.Streams(PipeInputStream(pipe), PipeOutputStream(pipe)) {
      kernel.DisconnectNamedPipe(pipe)
      kernel.CloseHandle(pipe)
    }
  }

  override fun close() {
    if (!isOpen) return
    isOpen = false
    // a waiting accept() returns once a client connects, so connect one
    val client = kernel.CreateFile(key, WinNT.GENERIC_READ, 0, null, WinNT.OPEN_EXISTING, 0, null)
    // The handle is closed at once; it only serves to release the blocked ConnectNamedPipe.
    if (client != WinBase.INVALID_HANDLE_VALUE) kernel.CloseHandle(client)
  }

  override fun cleanup() {}

  private inner class PipeInputStream(private val pipe: WinNT.HANDLE) : InputStream() {
    override fun read(): Int {
      val one = ByteArray(1)
      // Masks the byte to 0..255 so that 0xFF isn't returned as -1.
      return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      // Reads into a temporary array of len bytes and then copies the bytes read into b at off,
      // since ReadFile fills its buffer from the start.
      val buffer = ByteArray(len)
      val read = IntByReference()
      // A failed read or a read of zero bytes means end of stream; after the client disconnects,
      // ReadFile fails.
      if (!kernel.ReadFile(pipe, buffer, len, read, null) || read.value == 0) return -1
      System.arraycopy(buffer, 0, b, off, read.value)
      return read.value
    }
  }

  private inner class PipeOutputStream(private val pipe: WinNT.HANDLE) : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      val written = IntByReference()
      // The slice is copied out because WriteFile writes from the start of the array it gets.
      if (!kernel.WriteFile(pipe, b.copyOfRange(off, off + len), len, written, null)) throw IOException("WriteFile failed: " + kernel.GetLastError())
    }
  }

  private companion object {
    /**
     * The in and out buffer sizes given for each pipe instance: 64 KiB.
     */
    const val BUFFER_SIZE = 65536
  }
}
