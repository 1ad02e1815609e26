/*
 * Draws the header bar of a folder picker, with up and home buttons, the current folder's name and
 * path, and a new-folder button. Navigation works only by writing the shared currentPath state,
 * where null means the list of storage roots. The new-folder button creates nothing itself. It
 * resets the name input and error state, then sets the dialog flag, all of which are owned by the
 * caller.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtavel.explorer.model.FileItem

/**
 * Each MutableState parameter belongs to the caller, so writes made here show up wherever the same
 * state object is read. currentFolderDisplayName must be non-null, because it is read with !! and
 * a null throws NullPointerException.
 */
@Composable
internal fun FolderPickerHeader(
    roots: List<FileItem>,
    currentPath: MutableState<String?>,
    currentFolderDisplayName: String?,
    newFolderNameInput: MutableState<String>,
    newFolderError: MutableState<String?>,
    showNewFolderDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Up and Home are both disabled when currentPath is null, because the picker is already at
        // the root list. Up passes the roots list along with the path to navigateUp.
        IconButton(
            onClick = { navigateUp(roots, currentPath) },
            enabled = currentPath.value != null
        ) {
            Icon(
                imageVector = Icons.Default.ArrowUpward,
                contentDescription = "Up",
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
        // A null path shows the list of storage roots
        IconButton(
            onClick = { currentPath.value = null },
            enabled = currentPath.value != null
        ) {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "Storage",
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
        // weight(1f) makes this column take only the width left after the fixed-size icon buttons
        // are measured. Long names and paths are then cut off with an ellipsis rather than pushing
        // the new-folder button out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = currentFolderDisplayName!!,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The second line shows the raw path inside a folder, or a hint at the root list.
            if (currentPath.value != null) {
                Text(
                    text = currentPath.value!!,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.outline
                )
            } else {
                Text(
                    text = "Tap a storage folder to explore",
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    color = MaterialTheme.colorScheme.outline
                )
            }
        }
        // New folder is offered only inside a folder, never at the root list. Clearing the input
        // and error first means each opening of the dialog starts blank, even after an earlier
        // attempt left an error.
        if (currentPath.value != null) {
            IconButton(
                onClick = {
                    newFolderNameInput.value = ""
                    newFolderError.value = null
                    showNewFolderDialog.value = true
                }
            ) {
                Icon(
                    imageVector = Icons.Default.CreateNewFolder,
                    contentDescription = "New folder",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
