// Stand-in for the host's computation of an intention's preview.
package com.intellij.codeInsight.intention.impl.preview;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import java.util.concurrent.Callable;

public class IntentionPreviewComputable implements Callable<IntentionPreviewInfo> {
  public IntentionPreviewComputable(Project project, IntentionAction action, PsiFile file, Editor editor, int fixOffset) { }

  @Override
  public IntentionPreviewInfo call() {
    // This stub always returns EMPTY, whatever the arguments; the platform's class computes a
    // preview of the given action.
    return IntentionPreviewInfo.EMPTY;
  }
}
