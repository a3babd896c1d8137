package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The files a client knows, by the ids it knows them by. */
internal class BoundFiles {
  val ids = ConcurrentHashMap<VirtualFile, RdFileId>()
  val lastId = AtomicInteger()
}

/** The id by which the client knows the file, given on its first binding. */
fun VirtualFile.bind(session: ClientAppSession): RdFileId {
  val files = session.getService(BoundFiles::class.java)!!
  return files.ids.computeIfAbsent(this) { RdFileId(files.lastId.incrementAndGet()) }
}
