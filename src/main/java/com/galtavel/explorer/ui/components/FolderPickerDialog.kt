/*
 * Lets the user walk the folder tree and choose a destination. A single currentPath state drives
 * the view: null shows the roots, read once when the dialog first composes, and a path shows its
 * subfolders, loaded by produceState. The same state object is handed to the header, the row
 * clicks and the new-folder dialog. Move Here is disabled at the roots list and passes the current
 * path to onSelect. The dialog does not close itself after a pick. navigateUp steps a path back
 * toward null.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import java.io.File
import kotlinx.coroutines.launch

/**
 * Picks a destination folder: a null path lists the storage roots, a path lists its subfolders
 * (the items being moved left out). A new folder made here is opened at once.
 */
@Composable
fun FolderPickerDialog(
    title: String,
    fileRepository: FileRepository,
    selectedPaths: List<String>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // The roots are read only once per dialog, so a root that appears later shows up only when the
    // dialog is composed again.
    val roots = remember { fileRepository.getRootDirectories() }
    // The state is passed as MutableState objects so the helper functions can change it directly.
    val currentPath = remember { mutableStateOf<String?>(null) }
    val newFolderNameInput = remember { mutableStateOf("") }
    val newFolderError = remember { mutableStateOf<String?>(null) }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The listing reloads each time currentPath changes. Files are dropped, and so are the items
    // being moved, matched by path, so a selected folder cannot be opened as its own destination.
    // While moving /a/b and browsing /a, for example, only the other subfolders of /a are listed.
    val folders by produceState(emptyList<FileItem>(), currentPath.value) {
        value = currentPath.value?.let { path ->
            fileRepository.getDirectoryContents(path).filter { it.isDirectory && it.path !in selectedPaths }
        } ?: roots
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // The header shows the last path segment. A root such as "/" has an empty name, so
                // the full path is shown instead, and the roots list is labelled "Storage".
                FolderPickerHeader(
                    roots = roots,
                    currentPath = currentPath,
                    currentFolderDisplayName = currentPath.value?.let { File(it).name.ifEmpty { it } } ?: "Storage",
                    newFolderNameInput = newFolderNameInput,
                    newFolderError = newFolderError,
                    showNewFolderDialog = showNewFolderDialog
                )
                // The height is capped so a long list scrolls inside the dialog and the buttons
                // stay visible.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Rows are keyed by path so each keeps its identity when the list changes.
                    items(folders, key = { it.path }) { folder ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { openFolderItem(folder, currentPath) }.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Text(folder.name)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { currentPath.value?.let(onSelect) }, enabled = currentPath.value != null) { Text("Move Here") }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Cancel") } }
    )

    // The new-folder dialog is drawn over the picker. Its name and error live in the picker's
    // state and are not cleared on close, so earlier text is still there when it reopens. Create
    // does nothing at the roots list, where there is no parent.
    if (showNewFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewFolderDialog.value = false },
            title = { Text("New Folder") },
            text = {
                OutlinedTextField(
                    value = newFolderNameInput.value,
                    onValueChange = { newFolderNameInput.value = it; newFolderError.value = null },
                    label = { Text("Folder name") },
                    singleLine = true,
                    isError = newFolderError.value != null,
                    supportingText = newFolderError.value?.let { error -> { Text(error) } }
                )
            },
            confirmButton = {
                Button(onClick = {
                    val parent = currentPath.value ?: return@Button
                    val name = newFolderNameInput.value.trim()
                    if (name.isEmpty()) {
                        // A blank or whitespace-only name is rejected before any disk call. Typing
                        // in the field clears the error.
                        newFolderError.value = "Enter a folder name"
                        return@Button
                    }
                    scope.launch {
                        // Creation runs in the dialog's coroutine scope. On success the dialog
                        // closes and the picker opens the new folder, whose path is built with
                        // File(parent, name), so "/data" and "x" give "/data/x".
                        if (fileRepository.createFolder(parent, name)) {
                            showNewFolderDialog.value = false
                            currentPath.value = File(parent, name).path
                        } else {
                            // On failure the dialog stays open and shows the error under the
                            // field.
                            newFolderError.value = "Could not create \"$name\""
                        }
                    }
                }) { Text("Create") }
            },
            dismissButton = { OutlinedButton(onClick = { showNewFolderDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/** One level up; a root or the filesystem top goes back to the list of roots (null). */
internal fun navigateUp(roots: List<FileItem>, currentPath: MutableState<String?>) {
    // Nothing happens at the roots list.
    val path = currentPath.value ?: return
    // A root returns to the roots list even if it has a parent. File.parent is null at the
    // filesystem top, which also leads to the roots list. For example, with root "/mnt/usb", the
    // path "/mnt/usb/a" goes to "/mnt/usb" and then to null.
    currentPath.value = if (roots.any { it.path == path }) null else File(path).parent
}
