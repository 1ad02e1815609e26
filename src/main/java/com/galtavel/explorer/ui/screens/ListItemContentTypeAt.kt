/*
 * Maps a list index to the content type of the item there.
 */
package com.galtavel.explorer.ui.screens

internal class ListItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
