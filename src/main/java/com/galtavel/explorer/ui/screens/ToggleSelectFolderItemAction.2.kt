package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

private class ToggleSelectFolderItemAction(
    private val file: FileItem,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selection is tracked by the item's id rather than its path.
        toggleSelectFolderItem(selectedFolderItemIds, isFolderSelectionMode, file.id)
    }
}
