/*
 * Maps a list index to the key of the item at that index.
 */
package com.galtavel.explorer.ui.screens

internal class ListItemKeyAt(
    private val key: Function1<Any?, Any>, private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
