/*
 * Serves console filtering for a remote client through the protocol model's filter provider: once
 * the service starts on the UI thread it answers navigation requests and installs the applyFilter
 * handler. Both paths run calculateItems in a non-blocking read action on the app executor. That
 * step wraps the client's text in a read-only document and passes it through a composite of
 * stack-trace and/or console filters picked by FilterKind. applyFilter turns the results into
 * highlighter or hyperlink models, each with an id from a counter shared for the service's
 * lifetime. Navigation runs the same filtering again and looks for the hyperlink the client sent.
 * All of this work expires once the service lifetime ends.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Source of model ids, so ids stay unique across every applyFilter call; an id is taken even for
   * items that createModel drops, so ids can have gaps.
   */
  private val idCounter = AtomicLong()

  init {
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    with(session.protocolModel.filterProviderModel) {
      // Items are not stored between calls, so the text is filtered again and each item is rebuilt
      // with the requested hyperlink's own id; only its other fields then decide whether it is the
      // one the client clicked.
      navigate.advise(serviceLifetime) { navigationContext ->
        ReadAction
          .nonBlocking(Callable {
            calculateItems(navigationContext.text, navigationContext.filterKind)
              .find { createModel(it, navigationContext.hyperlink.id) == navigationContext.hyperlink }
          })
          .expireWhen { serviceLifetime.isNotAlive }
          .withDocumentsCommitted(session.project)
          .finishOnUiThread(ModalityState.any()) { it?.hyperlinkInfo?.navigate(session.project) }
          .submit(AppExecutorUtil.getAppExecutorService())
      }

      applyFilter.set(handler = this@BackendConsoleFilterHost::bindApplyFilter)
    }
  }

  /**
   * Returns the task at once and fills it later from the pool thread, so the protocol handler does
   * not block on filtering.
   */
  private fun bindApplyFilter(lifetime: Lifetime, context: ApplyFilterContext): RdTask<List<FilterHighlighterModelBase>> {
    val task = RdTask<List<FilterHighlighterModelBase>>()
    ReadAction
      .nonBlocking(Runnable {
        // Any failure while filtering is logged and answered with an empty list rather than a
        // failed task.
        task.set(kotlin.runCatching {
        calculateItems(context.text, context.filterKind)
          .mapNotNull {
            createModel(it, idCounter.getAndIncrement())
          }
        }.getOrLogException(LOG) ?: listOf())
      })
      .expireWhen { serviceLifetime.isNotAlive }
      .withDocumentsCommitted(session.project)
      .submit(AppExecutorUtil.getAppExecutorService())

    return task
  }

  private fun calculateItems(text: String, filterKind: FilterKind): MutableList<Filter.ResultItem> {
    // The second argument lets the document accept \r in the text; it is made read-only because
    // filters only read it.
    val document = DocumentImpl(text, true)
    document.setReadOnly(true)
    val filter = createFilter(filterKind)
    val allResultItems = mutableListOf<Filter.ResultItem>()
    for (lineNumber in 0 until document.lineCount) {
      val offset = document.getLineStartOffset(lineNumber)
      val line = EditorHyperlinkSupport.getLineText(document, lineNumber, true)
      val filterResult = filter.applyFilter(line, offset + line.length)
      filterResult?.let { allResultItems.addAll(it.resultItems) }
    }
    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) {
        allResultItems.addAll(it.resultItems)
      }
    }
    return allResultItems
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val relevantFilters = mutableListOf<Filter>()
    val project = session.project

    // All turns on both groups; any other kind turns on at most one of them.
    val needAddStackTraceFilters = filterKind === FilterKind.StackTrace || filterKind === FilterKind.All
    val needAddConsoleFilters = filterKind === FilterKind.Console || filterKind === FilterKind.All

    val analyzeStacktraceFilters = if (needAddStackTraceFilters) {
      AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
    } else {
      listOf()
    }

    val consoleFilters = if (needAddConsoleFilters) {
      val list = mutableListOf<Filter>()
      for (provider: ConsoleFilterProvider in ConsoleFilterProvider.FILTER_PROVIDERS.extensionList) {
        list.addAll(provider.getDefaultFilters(project).toList())
      }
      list
    } else {
      listOf()
    }

    // Stack-trace filters come before console filters in the composite.
    relevantFilters.addAll(analyzeStacktraceFilters)
    relevantFilters.addAll(consoleFilters)

    return CompositeFilter(project, relevantFilters)
  }

  private fun createModel(item: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
    val colorScheme = EditorColorsManager.getInstance().globalScheme
    // Followed-hyperlink attributes take priority; otherwise tryRecoverKey maps the item's raw
    // attributes back to a key, and it may find none.
    val key = if (item.followedHyperlinkAttributes != null) CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
                  else tryRecoverKey(colorScheme, item.highlightAttributes)

    val info = item.hyperlinkInfo
    // An item without hyperlink info is only a highlight, and the client can draw it only if it
    // has a key, so keyless plain highlights are logged and dropped.
    if (info == null) {
      if (key == null) {
        // The message prefix comes from the string table; the unmatched attributes follow it.
        LOG.warn("${decodeString(-1570569952, -1570541464, 1570553565)}${item.highlightAttributes}")
        return null
      }

      val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(key)
      return FilterHighlighterModel(key.toModel(), id, properties, item.highlightStartOffset, item.highlightEndOffset)
    }
    // The method name is spelled as in the HyperlinkInfo API.
    val includeInOccurrenceNavigation = info.includeInOccurenceNavigation()
    val foundKey = if (key != null) {
      key
    }
    else {
      // A hyperlink always reaches the client, falling back to the standard hyperlink colors when
      // no key was found.
      CodeInsightColors.HYPERLINK_ATTRIBUTES
    }
    val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(foundKey)
    return FilterHyperlinkModel(includeInOccurrenceNavigation, foundKey.toModel(), id, properties, item.highlightStartOffset, item.highlightEndOffset)
  }

  companion object {
    /**
     * Filled during class initialization from decodeStringTable; it does not depend on
     * decodeTable, which is declared later.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazy cache of decoded entries, indexed like encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    /**
     * Lookup table read by decodeString using the low byte of an entry's first char; an index
     * outside the table yields 253.
     */
    private val decodeTable = intArrayOf(
      57, 18, 231, 157, 174, 227, 254, 237, 137, 221, 168, 242, 143, 223, 104, 39,
      91, 169, 241, 194, 184, 201, 236, 126, 89, 26, 144, 179, 228, 235, 54, 122,
      12, 20, 3, 152, 140, 162, 55, 233, 208, 66, 71, 88, 213, 147, 187, 33,
      167, 218, 159, 217, 207, 202, 132, 92, 248, 150, 133, 182, 175, 214, 105, 34,
      73, 69, 56, 131, 114, 170, 29, 193, 62, 65, 25, 127, 232, 99, 225, 128,
      154, 38, 72, 8, 98, 67, 234, 58, 70, 195, 220, 251, 35, 198, 205, 40,
      31, 23, 27, 204, 96, 97, 51, 106, 109, 112, 101, 211, 19, 206, 155, 78,
      192, 200, 219, 153, 82, 75, 229, 100, 118, 94, 151, 196, 28, 216, 247, 212,
      176, 0, 123, 226, 240, 80, 64, 149, 103, 172, 255, 191, 110, 84, 9, 125,
      5, 189, 108, 238, 13, 2, 16, 7, 245, 49, 173, 210, 68, 180, 59, 138,
      197, 63, 21, 181, 117, 222, 249, 171, 135, 136, 42, 148, 81, 139, 163, 141,
      85, 158, 199, 166, 90, 160, 61, 164, 95, 22, 178, 107, 161, 53, 134, 119,
      224, 1, 115, 250, 79, 44, 203, 32, 76, 188, 36, 116, 30, 74, 130, 41,
      4, 50, 121, 230, 48, 83, 15, 186, 239, 46, 156, 243, 47, 86, 17, 102,
      252, 246, 87, 14, 124, 43, 185, 146, 93, 111, 24, 215, 6, 52, 145, 190,
      177, 165, 142, 183, 10, 77, 113, 11, 60, 37, 129, 120, 209, 45, 244
    )

    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

    /** Builds the table of encoded strings from two length-prefixed blobs. */
    private fun decodeStringTable(): Array<String?> {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      // Each call appends after the entries already written and returns the next free index, so
      // the second call continues where the first stopped.
      count = decodeSegments("", 7, 108, strings, count)
      decodeSegments("", 19, 117, strings, count)
      return strings
    }

    /**
     * Reads the blob as segments: the first has length firstLength, and each later one is prefixed
     * by a char holding its length. Each char is XORed with key XOR segmentKeys[index % 7].
     */
    private fun decodeSegments(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      val segmentKeys = intArrayOf(11, 95, 37, 59, 1, 33, 25)
      var count = start
      var segmentLength = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor segmentKeys[index % 7])).toChar()
        }
        out[count++] = String(chars).intern()
        position += segmentLength
        if (position >= blob.length) return count
        segmentLength = blob[position].code
      }
    }

    /** Decodes and caches one entry of the encoded string table. */
    private fun decodeString(indexSeed: Int, hashSeed: Int, key: Int): String {
      val strongHash = hashSeed
      // The cache index is the XOR of the two seeds with a constant, kept to its low 16 bits.
      val xor = (indexSeed xor key xor (0xffffbff8.toInt())) and 0xffff
      if ((decodedStrings[xor]) == null) {
        val chars: CharArray = (encodedStrings[xor]!!).toCharArray()
        // Two running keys start from the low and high bytes of hashSeed XOR key, each less a
        // table value taken from the first char and wrapped into 0..255.
        var weakHash: Int = (((strongHash xor key) and 0xff) - (decodeTable.getOrElse(chars[0].code and 0xff) { 253 }))
        if (weakHash < 0) weakHash += 256
        var extendedWeakHash: Int = ((((strongHash xor key) and 0xFFFF) ushr 8) - (decodeTable.getOrElse(chars[0].code and 0xff) { 253 }))
        if (extendedWeakHash < 0) extendedWeakHash += 256
        for (position in chars.indices) {
          // Even positions use the first key and odd positions the second. After each char, its
          // key is rotated right by 3 within a byte and XORed with the decoded char.
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor weakHash).toChar()
            weakHash = (((weakHash ushr 3) or (weakHash shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor extendedWeakHash).toChar()
            extendedWeakHash = (((extendedWeakHash ushr 3) or (extendedWeakHash shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Decoding happens once per index; later calls return the cached string.
        decodedStrings[xor] = String(chars).intern()
      }
      return decodedStrings[xor] as String
    }
  }
}
