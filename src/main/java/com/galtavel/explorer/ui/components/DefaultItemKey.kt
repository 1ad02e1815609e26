/*
 * Key function that maps every item, whatever it is, to null.
 */
package com.galtavel.explorer.ui.components

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
