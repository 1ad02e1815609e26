/*
 * Wraps a given ordering and breaks its ties by putting newer entries first.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import java.util.Comparator

/** Tie-breaker: newest first. */
private class ThenByLastModifiedComparator(
    private val previous: Comparator<FileItem>
) : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int {
        val cmp = previous.compare(a, b)
        // The wrapped ordering decides whenever it is not a tie.
        if (cmp != 0) return cmp
        // Swapped arguments: lastModified 200 against 100 yields a negative result, so 200 sorts
        // first.
        return compareValues(b.lastModified, a.lastModified)
    }
}
