package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

/**
 * Toggles by the isSelected value fixed at construction, not the current set. Adding an already
 * present item changes nothing.
 */
internal class PickerToggleSelection(
    private val isSelected: Boolean,
    private val item: FileItem,
    private val pickerSelectedFilesDelegate: MutableState<Set<FileItem>>,
) : () -> Unit {
    override fun invoke() {
        val selectedItem = item
        val isSelected = isSelected
        pickerSelectedFilesDelegate.value = if (isSelected) {
            pickerSelectedFilesDelegate.value - selectedItem
        } else {
            pickerSelectedFilesDelegate.value + selectedItem
        }
    }
}
