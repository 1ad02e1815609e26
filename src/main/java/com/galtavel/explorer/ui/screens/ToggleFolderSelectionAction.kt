/*
 * Callback that flips whether one item is selected. It passes the item's id, the shared selection
 * set and the selection-mode flag to toggleSelectFolderItem, which makes the actual update.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem

internal class ToggleFolderSelectionAction(
    private val file: FileItem,
    private val selectedFolderItemIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val isFolderSelectionMode: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        toggleSelectFolderItem(
            selectedFolderItemIds = selectedFolderItemIds,
            isFolderSelectionMode = isFolderSelectionMode,
            itemId = file.id
        )
    }
}
