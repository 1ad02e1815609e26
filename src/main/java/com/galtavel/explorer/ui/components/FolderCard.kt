package com.galtavel.explorer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import com.galtavel.explorer.model.FileItem

/**
 * One folder of the folder browser: a tap opens it (or toggles it while selecting), a long press
 * selects it, the menu holds send, new folder, view switch, rename and delete.
 */
@Composable
fun FolderCard(
    folder: FileItem,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
    onDelete: () -> Unit,
    onRename: (String) -> Unit,
    onSendViaQr: () -> Unit,
    onNewFolder: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onLongClick: () -> Unit,
    onToggleSelection: () -> Unit,
    showPerFileActions: Boolean,
    onToggleViewMode: () -> Unit
) {
    ItemCard(
        item = folder, icon = Icons.Default.Folder, thumbnail = null,
        onClick = if (isSelectionMode) onToggleSelection else onClick, onDoubleClick = onDoubleClick,
        onLongClick = onLongClick, isSelectionMode = isSelectionMode, isSelected = isSelected,
        onToggleSelection = onToggleSelection, showPerFileActions = showPerFileActions,
        onDelete = onDelete, onRename = onRename
    ) { close ->
        ItemMenuEntry("Send to device", Icons.Default.Send) { close(); onSendViaQr() }
        ItemMenuEntry("New folder", Icons.Default.CreateNewFolder) { close(); onNewFolder() }
        ItemMenuEntry("Switch view", Icons.Default.GridView) { close(); onToggleViewMode() }
    }
}
