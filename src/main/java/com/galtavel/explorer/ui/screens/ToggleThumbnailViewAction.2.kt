package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

/** Przełącza widok miniatur. */
private class ToggleThumbnailViewAction(
    private val isThumbnailView: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Flips the current value, so repeated calls alternate the view.
        isThumbnailView.value = !isThumbnailView.value
    }

}
