/*
 * Flips the shared thumbnail-view flag each time it is invoked, so two calls restore it.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleThumbnailViewAction(
    private val isThumbnailViewState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isThumbnailViewState.value = !isThumbnailViewState.value
    }
}
