package com.galtavel.explorer.ui.screens

internal class ShowNewFolderDialogAction(
    private val newFolderNameInput: androidx.compose.runtime.MutableState<String>,
    private val showNewFolderDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The name is reset first, so the dialog opens with the default name rather than the last
        // input.
        newFolderNameInput.value = "New Folder"
        showNewFolderDialog.value = true
    }
}
