/*
 * Drives the quick documentation session of the mouse hover popup host for one client editor that
 * holds "alpha beta". A test Word target and a Words object make "alpha" and "beta" documentable
 * and resolve "doc:" links. Words is registered as both documentation target provider and link
 * handler. The test asks for the element info at an offset, then follows links to a known word and
 * to an unknown one.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeWithMe.ClientId
import com.intellij.model.Pointer
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class QuickDocTest {
  /** Documents the words "alpha" and "beta"; a link "doc:<word>" leads to a word's target. */
  private class Word(val name: String) : DocumentationTarget {
    /**
     * The pointer dereferences to this same target instance.
     */
    override fun createPointer() = Pointer { this }
    override fun computePresentation() = TargetPresentation(name)
    override fun computeDocumentation() = DocumentationResult.documentation("about $name")
  }

  private object Words : DocumentationTargetProvider, DocumentationLinkHandler {
    private val words = listOf("alpha", "beta")

    override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> =
      listOfNotNull(Regex("\\w+").findAll(file.text).firstOrNull { offset in it.range }?.value?.takeIf { it in words }?.let(::Word))

    override fun resolveLink(target: DocumentationTarget, url: String): DocumentationTarget? =
      url.removePrefix("doc:").takeIf { url.startsWith("doc:") && it in words }?.let(::Word)
  }

  @Test
  fun `quick doc gives a target's info and the info of the target a link leads to`() {
    // The same object is registered on both extension points.
    DocumentationTargetProvider.EP_NAME.registerExtension(Words)
    DocumentationLinkHandler.EP_NAME.registerExtension(Words)
    val lifetime = LifetimeDefinition()
    val session = RemoteProjectSessionImpl(RemoteAppSessionImpl(ClientId("c1"), lifetime), Project("p"), lifetime)
    val editors = BackendEditorHost.getInstance(session.appSession)
    val editorId = editors.openEditor(session.project, DocumentImpl("alpha beta", true))
    // The hover popup host is a service of the project session, not of the editor.
    val host = session.getService(BackendEditorMouseHoverPopupHost::class.java)

    // Offset 2 falls inside "alpha", so the session's element is alpha.
    val quickDoc = host.getQuickDocSession(editors.tryGetOwnRemoteEditor(editorId)!!, editorId, 2)!!
    runBlocking {
      assertEquals(QuickDocElementInfo("alpha", "about alpha"), quickDoc.elementInfo.start(lifetime, Unit).await())
      assertEquals(QuickDocElementInfo("beta", "about beta"), quickDoc.followLink.start(lifetime, "doc:beta").await())
      // A link to an unknown word is expected to give no info.
      assertNull(quickDoc.followLink.start(lifetime, "doc:gamma").await())
    }
    lifetime.terminate()
  }
}
