// Stand-in for the host's documents of files: a file's document keeps its file in its user data.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager private constructor() {
  fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

  companion object {
    private val instance = FileDocumentManager()
    private val FILE_KEY = Key.create<VirtualFile>("FILE_KEY")

    fun getInstance(): FileDocumentManager = instance
  }
}
