package com.galtavel.explorer.ui.screens

/** Maps an item index to the key of the item at that index. */
private class KeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The key lambda must return non-null; the index must fall inside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
