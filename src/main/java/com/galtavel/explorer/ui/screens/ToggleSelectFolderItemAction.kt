/*
 * Binds one file to a no-argument action that toggles that file's id through
 * toggleSelectFolderItem, using the shared selected-ids state and the selection-mode flag.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem

/** Przełącza zaznaczenie elementu w widoku folderu. */
private class ToggleSelectFolderItemAction(
    private val file: FileItem,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleSelectFolderItem(selectedFolderItemIds, isFolderSelectionMode, file.id)
    }

}
