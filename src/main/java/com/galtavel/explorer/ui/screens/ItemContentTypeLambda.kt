package com.galtavel.explorer.ui.screens

/** Maps an item index to the content type of the item at that index. */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The list is read on each call, so later edits to items show here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
