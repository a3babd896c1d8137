// Stand-in for the host's PSI of documents: one plain PSI file per document of a project.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class PsiFile internal constructor(private val document: Document) {
  val text: String get() = document.charsSequence.toString()
  val isValid: Boolean get() = true
}

class PsiDocumentManager private constructor() {
  private val files = WeakHashMap<Document, PsiFile>()

  fun getPsiFile(document: Document): PsiFile? = synchronized(files) { files.getOrPut(document) { PsiFile(document) } }

  companion object {
    private val instances = WeakHashMap<Project, PsiDocumentManager>()

    fun getInstance(project: Project): PsiDocumentManager = synchronized(instances) { instances.getOrPut(project) { PsiDocumentManager() } }
  }
}
