/*
 * Opens the new-folder dialog with its name field already filled in.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

internal class NewFolderDialogOpener(
    private val newFolderNameInputState: MutableState<String>,
    private val showNewFolderDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The name is set before the dialog shows, so the dialog never shows text left over from
        // an earlier use.
        newFolderNameInputState.value = "New Folder"
        showNewFolderDialogState.value = true
    }
}
