package com.galtavel.explorer.ui.components

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

// Opens the tapped folder in the picker
internal fun openFolderItem(item: FileItem, currentPath: MutableState<String?>) {
    // A non-null path enables Up, Home and New folder in the header.
    currentPath.value = item.path
}
