/*
 * Builds the entries of the folder browser's batch-action dropdown, choosing between two sets by
 * whether `selectedIds` is empty. With nothing selected it offers select-all and new-folder; with
 * a selection it offers send, share, move, new-folder and delete. Every click first closes the
 * menu through `showBatchActionMenu`, then either acts at once (select-all, share) or only raises
 * a dialog flag whose dialog does the work elsewhere. In home mode, select-all and share go to
 * `DownloadsViewModel`; otherwise the folder state holders are read or written directly.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

/**
 * Declared on `ColumnScope` so its items stack in the caller's column, such as a dropdown's
 * content; which set appears depends only on `selectedIds`.
 */
@Composable
internal fun ColumnScope.FolderBrowserBatchMenu(
    selectedIds: Set<String>,
    isHomeMode: MutableState<Boolean>,
    downloadsViewModel: DownloadsViewModel,
    displayedFolderItems: List<FileItem>,
    folderItems: MutableState<List<FileItem>>,
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    fileRepository: FileRepository,
    totalSelectableCount: Int,
    showBatchActionMenu: MutableState<Boolean>,
    newFolderNameInput: MutableState<String>,
    showNewFolderDialog: MutableState<Boolean>,
    showBatchSendToPeerDialog: MutableState<Boolean>,
    showBatchMoveDialog: MutableState<Boolean>,
    showBatchDeleteConfirmation: MutableState<Boolean>
) {
    if (selectedIds.isEmpty()) {
        DropdownMenuItem(
            text = { BatchSelectAllLabel(totalSelectableCount) },
            onClick = {
                showBatchActionMenu.value = false
                if (isHomeMode.value) {
                    downloadsViewModel.selectAll()
                } else {
                    // Selects only the displayed items, not all of `folderItems`: with 10 loaded
                    // and 3 displayed, 3 ids are selected.
                    selectedFolderItemIds.value = displayedFolderItems.map { it.id }.toSet()
                    // Set after the ids so selection mode starts with the chosen items already in
                    // place.
                    isFolderSelectionMode.value = true
                }
            },
            leadingIcon = { Icon(FmIcons.SelectAll, contentDescription = null) }
        )
        // Prefills the dialog's name, replacing any text left from an earlier use, before showing
        // it.
        DropdownMenuItem(
            text = { BatchNewFolderLabel() },
            onClick = {
                showBatchActionMenu.value = false
                newFolderNameInput.value = "New Folder"
                showNewFolderDialog.value = true
            },
            leadingIcon = { Icon(FmIcons.NewFolder, contentDescription = null) }
        )
    } else {
        // Only opens the send dialog; the count in its label is `selectedIds.size`.
        DropdownMenuItem(
            text = { BatchSelectedCountLabel(selectedIds) },
            onClick = { 
                showBatchActionMenu.value = false
                showBatchSendToPeerDialog.value = true
            },
            leadingIcon = { Icon(FmIcons.Send, contentDescription = null) }
        )

        DropdownMenuItem(
            text = { BatchShareLabel() },
            onClick = {
                showBatchActionMenu.value = false
                if (isHomeMode.value) {
                    // Home mode leaves the choice of files to the view model's own selection.
                    downloadsViewModel.shareSelectedFiles()
                } else {
                    // Only selected regular files can be shared, folders are skipped
                    val paths = folderItems.value.filter { selectedFolderItemIds.value.contains(it.id) && !it.isDirectory }.map { it.path }
                    // A selection holding only folders yields an empty list, so no share call is
                    // made.
                    if (paths.isNotEmpty()) fileRepository.shareMultipleFiles(paths)
                }
            },
            leadingIcon = { Icon(FmIcons.Share, contentDescription = null) }
        )

        // Only opens the move dialog; the move itself happens where that flag is observed.
        DropdownMenuItem(
            text = { BatchMoveToLabel() },
            onClick = {
                showBatchActionMenu.value = false
                showBatchMoveDialog.value = true
            },
            leadingIcon = { Icon(FmIcons.Move, contentDescription = null) }
        )

        // Same action as the empty-selection entry, so a folder can still be created while items
        // are selected.
        DropdownMenuItem(
            text = { BatchNewFolderLabel() },
            onClick = {
                showBatchActionMenu.value = false
                newFolderNameInput.value = "New Folder"
                showNewFolderDialog.value = true
            },
            leadingIcon = { Icon(FmIcons.NewFolder, contentDescription = null) }
        )
        HorizontalDivider()
        // Deletion is never done here; it waits for the confirmation dialog this flag opens.
        DropdownMenuItem(
            text = { BatchSelectedDeleteLabel(selectedIds) },
            onClick = {
                showBatchActionMenu.value = false
                showBatchDeleteConfirmation.value = true
            },
            leadingIcon = { Icon(FmIcons.Delete, contentDescription = null) }
        )
    }
}

/** The icons of the batch menu. */
internal object FmIcons {
    val SelectAll = Icons.Default.SelectAll
    val NewFolder = Icons.Default.CreateNewFolder
    val Send = Icons.AutoMirrored.Filled.Send
    val Share = Icons.Default.Share
    val Move = Icons.AutoMirrored.Filled.DriveFileMove
    val Delete = Icons.Default.Delete
}

/**
 * `count` comes from the caller's `totalSelectableCount`, not from the list this menu selects.
 */
@Composable
internal fun BatchSelectAllLabel(count: Int) = Text("Select all ($count)")

@Composable
internal fun BatchNewFolderLabel() = Text("New folder")

/**
 * Three ids give "Send 3 to device".
 */
@Composable
internal fun BatchSelectedCountLabel(ids: Set<String>) = Text("Send ${ids.size} to device")

@Composable
internal fun BatchShareLabel() = Text("Share")

@Composable
internal fun BatchMoveToLabel() = Text("Move to...")

/**
 * The theme's error color marks the destructive entry.
 */
@Composable
internal fun BatchSelectedDeleteLabel(ids: Set<String>) = Text("Delete ${ids.size}", color = MaterialTheme.colorScheme.error)
