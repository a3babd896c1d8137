// Stand-in for the generated protocol models of quick documentation and editors.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

data class TextControlId(val value: Int)

data class SessionRequest(val editorId: TextControlId, val offset: Int)

data class QuickDocElementInfo(val presentableText: String, val documentationHtml: String?)

class QuickDocSession(val presentableText: String) {
  val elementInfo = RdCall<Unit, QuickDocElementInfo?>()
  val followLink = RdCall<String, QuickDocElementInfo?>()
}

class HoverTooltip(val quickDocSession: QuickDocSession)

class QuickDocHostModel {
  val startQuickDocSession = RdCall<SessionRequest, QuickDocSession?>()
  val calcHoverTooltip = RdCall<SessionRequest, HoverTooltip?>()
}

val Solution.quickDocHostModel: QuickDocHostModel get() = getOrCreateExtension("quickDocHostModel", ::QuickDocHostModel)
