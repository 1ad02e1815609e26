package com.galtavel.explorer.ui.screens

// Default content type: every item gets null.
internal object GridItemDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores p1, so no item is told apart from another.
     */
    override fun invoke(p1: Any?) = null
}
