/*
 * Key function that ignores its argument and always returns null.
 */
package com.galtavel.explorer.ui.screens

object ItemsDefaultKeyNull : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
