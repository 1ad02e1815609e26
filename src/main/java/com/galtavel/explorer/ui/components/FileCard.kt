/*
 * Builds the list row for a file and the shared row that FolderCard also uses. FileCard loads an
 * image thumbnail off the main thread, picks the tap action from selection mode and hands its own
 * menu entries to ItemCard as a slot. ItemCard draws the row and appends Rename and Delete to
 * those entries. It also owns three pieces of local state (menu open, rename text and delete
 * confirmation) that drive the dropdown and the two dialogs. Confirmed renames and deletes only
 * reach the onRename and onDelete callbacks, and the row itself touches no file.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One file of the folder browser: a tap opens it, a long press selects it, the menu holds the
 * per-file actions. Images show a thumbnail from ThumbnailLoader.
 */
@Composable
fun FileCard(
    file: FileItem,
    onClick: () -> Unit,
    onSendViaQr: () -> Unit,
    onDelete: () -> Unit,
    onRename: (String) -> Unit,
    onShareViaQr: () -> Unit,
    onOpenOut: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onLongClick: () -> Unit,
    onToggleSelection: () -> Unit,
    showPerFileActions: Boolean,
    onNewFolder: () -> Unit,
    onToggleViewMode: () -> Unit
) {
    // The thumbnail starts as null, so the icon shows until loading ends. It is keyed on
    // file.path, so the load runs again when the card shows a different file.
    val thumbnail by produceState<ImageBitmap?>(null, file.path) {
        // Only IMAGES are loaded, and the disk work runs on Dispatchers.IO. For other categories
        // the value stays null and the icon is drawn, and the same happens if loadThumbnail yields
        // null.
        if (file.category == FileCategory.IMAGES) value = withContext(Dispatchers.IO) { ThumbnailLoader.loadThumbnail(file.path) }
    }
    // In selection mode a tap toggles selection instead of opening the file. Files pass no
    // double-click action.
    ItemCard(
        item = file, icon = Icons.Default.InsertDriveFile, thumbnail = thumbnail,
        onClick = if (isSelectionMode) onToggleSelection else onClick, onDoubleClick = null,
        onLongClick = onLongClick, isSelectionMode = isSelectionMode, isSelected = isSelected,
        onToggleSelection = onToggleSelection, showPerFileActions = showPerFileActions,
        onDelete = onDelete, onRename = onRename
    ) { close ->
        ItemMenuEntry("Send to device", Icons.Default.Send) { close(); onSendViaQr() }
        // Each entry calls close() first, so the dropdown is hidden before the action runs, even
        // when that action opens another dialog.
        ItemMenuEntry("Share via QR", Icons.Default.QrCode2) { close(); onShareViaQr() }
        ItemMenuEntry("Show in folder", Icons.Default.Share) { close(); onOpenOut() }
        ItemMenuEntry("New folder", Icons.Default.CreateNewFolder) { close(); onNewFolder() }
        ItemMenuEntry("Switch view", Icons.Default.GridView) { close(); onToggleViewMode() }
    }
}

/**
 * The icon is decorative and has a null content description, because the label already names the
 * action.
 */
@Composable
internal fun ItemMenuEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, leadingIcon = { Icon(icon, contentDescription = null) })
}

/** The row shared by FolderCard and FileCard, with its rename and delete dialogs. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ItemCard(
    item: FileItem,
    icon: ImageVector,
    thumbnail: ImageBitmap?,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)?,
    onLongClick: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit,
    showPerFileActions: Boolean,
    onDelete: () -> Unit,
    onRename: (String) -> Unit,
    menuItems: @Composable ColumnScope.(close: () -> Unit) -> Unit
) {
    // Local row state, held with remember, so it lasts only while the card stays in composition.
    var showMenu by remember { mutableStateOf(false) }
    // A non-null value means the rename dialog is open, and the value is the text being edited, so
    // one state serves as both flag and buffer.
    var renameInput by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // combinedClickable handles tap, long press and, if given, double tap. FileCard passes null,
    // so no double tap is detected for files. The selected row switches to primaryContainer, and
    // unselected rows get a faint surfaceVariant.
    Surface(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(14.dp),
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox appears only in selection mode and calls the same toggle as a tap on
            // the row.
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            // A thumbnail replaces the icon. It is drawn at 48 dp instead of 36 and cropped to
            // fill its rounded square.
            if (thumbnail != null) {
                Image(thumbnail, contentDescription = null, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, which keeps the menu button at
            // the end and lets long names ellipsize on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is "Folder" or the formatted size, followed by a marker for
                // protected items. A protected directory, for example, reads "Folder • Protected".
                Text(
                    (if (item.isDirectory) "Folder" else item.formattedSize) + if (item.isProtected) " • Protected" else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // The menu is hidden while selecting, so per-item actions are not offered during batch
            // selection.
            if (showPerFileActions && !isSelectionMode) {
                // The Box anchors the dropdown to the button's position.
                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Actions for ${item.name}")
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // The caller's entries come first and receive a close callback that only
                        // clears showMenu. Rename and Delete always end the list.
                        menuItems { showMenu = false }
                        // Rename opens the dialog pre-filled with the current name.
                        ItemMenuEntry("Rename", Icons.Default.Edit) { showMenu = false; renameInput = item.name }
                        ItemMenuEntry("Delete", Icons.Default.Delete) { showMenu = false; confirmDelete = true }
                    }
                }
            }
        }
    }
    // The field edits the state directly, so each keystroke recomposes the dialog with the new
    // text. On confirm the dialog closes first, and onRename fires only for non-blank text whose
    // trimmed form differs from the current name. For example, "  notes.txt " typed for an item
    // named "notes.txt" just closes the dialog without a call.
    renameInput?.let { input ->
        AlertDialog(
            onDismissRequest = { renameInput = null },
            title = { Text("Rename") },
            text = { OutlinedTextField(value = input, onValueChange = { renameInput = it }, singleLine = true, label = { Text("New name") }) },
            confirmButton = {
                Button(onClick = {
                    renameInput = null
                    if (input.isNotBlank() && input.trim() != item.name) onRename(input.trim())
                }) { Text("Rename") }
            },
            dismissButton = { OutlinedButton(onClick = { renameInput = null }) { Text("Cancel") } }
        )
    }
    // Confirming always calls onDelete. The protected wording only changes the message, so keeping
    // protected items is left to whatever handles onDelete.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${item.name}?") },
            text = { Text(if (item.isProtected) "This item is protected and will be kept." else "It is removed from the disk.") },
            confirmButton = {
                Button(
                    onClick = { confirmDelete = false; onDelete() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Delete") }
            },
            dismissButton = { OutlinedButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}
