/*
 * Resets the name input to the default "New Folder" before setting the show flag, so every opening
 * starts from that text rather than the last typed name.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

class ShowNewFolderDialogAction(
    private val newFolderNameInputState: MutableState<String>,
    private val showNewFolderDialogState: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        newFolderNameInputState.value = "New Folder"
        showNewFolderDialogState.value = true
    }
}
