/*
 * Click handler for a picker entry; it writes into shared Compose state, either the folder path
 * being browsed or the set of selected files.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

internal class PickerItemClick(
    private val item: FileItem,
    private val isSelected: Boolean,
    private val pickerCurrentFolderPath: MutableState<String>,
    private val pickerSelectedFiles: MutableState<Set<FileItem>>,
) : () -> Unit {
    override fun invoke() {
        // Directories are opened; files are toggled in the selection.
        if (item.isDirectory) {
            pickerCurrentFolderPath.value = item.path
        } else {
            // isSelected is fixed when the handler is built, so the toggle direction follows that
            // flag, not the set's current contents.
            pickerSelectedFiles.value = if (isSelected) {
                pickerSelectedFiles.value - item
            } else {
                pickerSelectedFiles.value + item
            }
        }
    }
}
