package com.galtavel.explorer.ui.screens

/** Maps an item index to the content type of the item at that index. */
private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so callers must stay within its
     * size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
