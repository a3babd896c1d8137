// Stand-in for the generated protocol models of console filters.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { StackTrace, Console, All }

data class TextAttributesKeyModel(val externalName: String)

data class RdHighlighterProperties(val layer: Int, val greedyToLeft: Boolean, val greedyToRight: Boolean)

sealed class FilterHighlighterModelBase {
  abstract val id: Long
}

data class FilterHighlighterModel(val key: TextAttributesKeyModel, override val id: Long, val properties: RdHighlighterProperties,
                                  val start: Int, val end: Int) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(val includeInOccurrenceNavigation: Boolean, val key: TextAttributesKeyModel, override val id: Long,
                                val properties: RdHighlighterProperties, val start: Int, val end: Int) : FilterHighlighterModelBase()

class ApplyFilterContext(val text: String, val filterKind: FilterKind)

class FilterNavigationContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val navigate = Signal<FilterNavigationContext>()
  val applyFilter = RdCall<ApplyFilterContext, List<FilterHighlighterModelBase>>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension("filterProviderModel", ::FilterProviderModel)
