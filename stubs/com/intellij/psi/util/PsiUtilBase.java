// Stand-in for the host's PSI helpers: the PSI file of an editor's document.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public final class PsiUtilBase {
  public static PsiFile getPsiFileInEditor(Editor editor, Project project) {
    return editor.getDocument() == null ? null : PsiDocumentManager.Companion.getInstance(project).getPsiFile(editor.getDocument());
  }
}
