package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

private class ShowNewFolderDialogAction(
    private val newFolderNameInputState: MutableState<String>,
    private val showNewFolderDialogState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Resets the input before showing the dialog, so it opens prefilled with the default name.
     */
    override fun invoke() {
        newFolderNameInputState.value = "New Folder"
        showNewFolderDialogState.value = true
    }
}
