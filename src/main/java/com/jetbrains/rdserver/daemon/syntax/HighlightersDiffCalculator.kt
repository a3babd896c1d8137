/*
 * Merges two highlighter streams in order of start offset and returns the entries unique to or
 * changed in each side, old first, new second; both streams must be sorted by ascending start.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

public var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey?>? by userData()

/**
 * Example: old starts 0 and 5, new starts 0 and 7, equal at 0, gives old [5] and new [7].
 */
fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, new: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
    val thisItems = mutableListOf<TOld>()
    val otherItems = mutableListOf<TNew>()

    while (!old.atEnd() || !new.atEnd()) {
        // Old highlighters that start before the current new one exist only in the old set
        while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
            thisItems.add(old.current)
            old.advance()
        }

        // The strict comparison leaves equal starts to the pairwise check below.
        while (!new.atEnd() && (old.atEnd() || old.start > new.start)) {
            otherItems.add(new.current)
            new.advance()
        }

        // Once one side is exhausted, the next loop pass drains the other.
        if (old.atEnd() || new.atEnd()) continue

        // Identical highlighters are skipped, differing ones are reported on both sides
        if (old.start != new.start || old.end != new.end || !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
            thisItems.add(old.current)
            otherItems.add(new.current)
        }
        new.advance()
        old.advance()
    }

    assert(old.atEnd() && new.atEnd())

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
        // The iterator is disposed even when iteration throws.
        dispose()
    }
    return result
}
