package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

public var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey?>? by userData()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
    val thisItems = mutableListOf<TOld>()
    val otherItems = mutableListOf<TNew>()

    while (!old.atEnd() || !iterator.atEnd()) {
        // Old highlighters that start before the current new one exist only in the old set
        while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
            thisItems.add(old.current)
            old.advance()
        }

        while (!iterator.atEnd() && (old.atEnd() || old.start > iterator.start)) {
            otherItems.add(iterator.current)
            iterator.advance()
        }

        if (old.atEnd() || iterator.atEnd()) continue

        // Identical highlighters are skipped, differing ones are reported on both sides
        if (old.start != iterator.start || old.end != iterator.end || !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
            thisItems.add(old.current)
            otherItems.add(iterator.current)
        }
        iterator.advance()
        old.advance()
    }

    assert(old.atEnd() && iterator.atEnd())

    return thisItems to otherItems
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
    val result = mutableListOf<T>()
    try {
        while (!atEnd()) {
            result.add(current)
            advance()
        }
    }
    finally {
        dispose()
    }
    return result
}
