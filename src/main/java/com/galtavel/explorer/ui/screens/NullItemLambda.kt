package com.galtavel.explorer.ui.screens

/** Returns null for every item. */
private object NullItemLambda : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this lambda yield only null.
     */
    override fun invoke(item: Any?) = null
}
