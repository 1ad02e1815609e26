/*
 * On each call, writes the default folder name into the input state first and then sets the dialog
 * flag to true, discarding any earlier input.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

class ShowNewFolderDialogMenuAction(
    private val newFolderNameInputState: MutableState<String>,
    private val showNewFolderDialogState: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        newFolderNameInputState.value = "New Folder"
        showNewFolderDialogState.value = true
    }
}
