package com.galtavel.explorer.ui.screens

internal class ToggleThumbnailViewAction(
    private val isThumbnailView: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Flips between thumbnail and list view. FolderViewModeIcon reads this same state.
        isThumbnailView.value = !isThumbnailView.value
    }
}
