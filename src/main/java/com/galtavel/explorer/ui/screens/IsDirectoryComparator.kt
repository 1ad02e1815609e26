/*
 * Directories sort first, and two entries of the same kind compare equal.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import java.util.Comparator

/** Orders directories before files. */
private class IsDirectoryComparator : Comparator<FileItem> {
    /**
     * Arguments are swapped, so a directory a against a file b gives compareValues(false, true),
     * which is negative.
     */
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(b.isDirectory, a.isDirectory)
}
