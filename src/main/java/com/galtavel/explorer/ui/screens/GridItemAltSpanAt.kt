/*
 * Turns a span function that takes an item into one that takes an index. The item at that index in
 * items is passed along with the scope. An index outside items fails at the list lookup.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemAltSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span.invoke(scope, items[index])
}
