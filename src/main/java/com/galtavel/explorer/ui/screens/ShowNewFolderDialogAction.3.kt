package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

/** Otwiera dialog nowego folderu z domyślną nazwą. */
private class ShowNewFolderDialogAction(
    private val newFolderNameInput: MutableState<String>,
    private val showNewFolderDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The input is reset before the dialog is shown, so it never opens with a name left from
        // earlier.
        newFolderNameInput.value = "New Folder"
        showNewFolderDialog.value = true
    }

}
