/*
 * Toggles one file in a shared selection set; being private, the class is visible only inside this
 * file.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

private class PickerToggleSelectionNested(
    private val isSelected: Boolean,
    private val item: FileItem,
    private val pickerSelectedFiles: MutableState<Set<FileItem>>,
) : () -> Unit {
    override fun invoke() {
        // Set operators return a new set, which replaces the state value.
        pickerSelectedFiles.value = if (isSelected) {
            pickerSelectedFiles.value - item
        } else {
            pickerSelectedFiles.value + item
        }
    }
}
