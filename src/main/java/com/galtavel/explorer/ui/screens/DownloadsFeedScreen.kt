/*
 * Draws the downloads screen from one DownloadsViewModel state stream and sends every list,
 * filter, selection and file action back to that view model as method calls. Flags kept with
 * remember decide which action menu or dialog is showing. Each dialog is raised by a menu item or
 * button and lowered by its own callbacks. Send-to-device dialogs read a second stream from
 * SyncViewModel, start transfers there, then call onNavigateToSync. The top-level helpers at the
 * end read and write single MutableState holders of the same kinds the screen keeps.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.DownloadSource
import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.ui.components.FolderPickerDialog
import com.galtavel.explorer.viewmodel.DownloadsUiState
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

// Downloads screen: search bar, filter chips, the file list grouped by time,
// and the dialogs that act on single or selected files.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DownloadsFeedScreen(
    downloadsViewModel: DownloadsViewModel,
    syncViewModel: SyncViewModel,
    onNavigateToSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collecting the StateFlow recomposes the screen on every new DownloadsUiState, so all reads
    // of uiState below see one snapshot per recomposition.
    val uiState by downloadsViewModel.uiState.collectAsState()
    // A non-null value both opens the single-file send dialog and names the file it acts on, so
    // one holder serves as flag and payload; setting it back to null closes the dialog.
    var showSendToPeerDialogForFile by remember { mutableStateOf<FileItem?>(null) }
    // These flags use plain remember, so they last across recompositions but reset to their
    // initial values when the screen leaves composition.
    var showBatchSendToPeerDialog by remember { mutableStateOf(false) }
    var showBatchDeleteConfirmation by remember { mutableStateOf(false) }
    var showBatchMoveDialog by remember { mutableStateOf(false) }
    // Opens the batch Actions dropdown; each item in it clears this flag before raising its own
    // dialog flag, so the menu and the dialog are never open together.
    var showBatchActionMenu by remember { mutableStateOf(false) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    // Text buffer for the new-folder dialog; the header button resets it to "New Folder" each time
    // it opens the dialog, so text typed earlier is dropped.
    var newFolderNameInput by remember { mutableStateOf("") }

    // The dialogs further down sit outside this Column; AlertDialog draws in its own window, so
    // their place in the tree doesn't affect the layout.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header swaps between the selection bar and the search row, so search, new folder and
        // refresh are out of reach while selecting.
        if (uiState.isSelectionMode) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Leaving selection mode is entirely up to the view model; the screen only
                    // reads isSelectionMode and selectedFileIds back.
                    IconButton(onClick = { downloadsViewModel.exitSelectionMode() }) {
                        Icon(Icons.Default.ArrowDropDown, contentDescription = "Cancel selection")
                    }

                    // The count comes from selectedFileIds, not filteredItems, so it can include
                    // files the current search or chips are hiding and exceed the number of
                    // checked rows on screen.
                    Text(
                        text = "${uiState.selectedFileIds.size} selected",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(end = 4.dp)
                    )

                    // Every visible file must be selected; picks hidden by the filters don't count.
                    // The isNotEmpty check keeps an empty list from reading as "all selected",
                    // which would show "Deselect all" with nothing to deselect.
                    val isAllSelected = uiState.filteredItems.all { it.id in uiState.selectedFileIds } && uiState.filteredItems.isNotEmpty()
                    // One button acts both ways: its label and its action both come from
                    // isAllSelected, which is recomputed on each recomposition.
                    TextButton(
                        onClick = {
                            if (isAllSelected) {
                                downloadsViewModel.deselectAll()
                            } else {
                                downloadsViewModel.selectAll()
                            }
                        }
                    ) {
                        Text(if (isAllSelected) "Deselect all" else "Select all")
                    }

                    // The weighted Spacer takes all free width and pushes the Actions chip to the
                    // right end of the bar.
                    Spacer(Modifier.weight(1f))

                    // The Actions chip exists only while at least one id is selected, so the batch
                    // dialogs can't be opened from this bar with an empty selection.
                    if (uiState.selectedFileIds.isNotEmpty()) {
                        // Wrapping chip and DropdownMenu in one Box anchors the menu to the chip's
                        // position.
                        Box(contentAlignment = Alignment.TopStart) {
                            // selected is fixed at false, so this chip acts as a plain button
                            // whose only job is to open the menu.
                            FilterChip(
                                selected = false,
                                onClick = { showBatchActionMenu = true },
                                label = { Text("Actions") },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                                    labelColor = MaterialTheme.colorScheme.primary
                                )
                            )

                            DropdownMenu(
                                expanded = showBatchActionMenu,
                                onDismissRequest = { showBatchActionMenu = false }
                            ) {
                                // Each item clears the menu flag and then sets the flag of one
                                // dialog; the dialogs themselves are drawn after the Column.
                                DropdownMenuItem(
                                    text = { Text("Send to device") },
                                    onClick = {
                                        showBatchActionMenu = false
                                        showBatchSendToPeerDialog = true
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Move") },
                                    onClick = {
                                        showBatchActionMenu = false
                                        showBatchMoveDialog = true
                                    }
                                )
                                // Delete only raises the confirmation dialog; files are removed
                                // only when its confirm button calls deleteSelectedFiles.
                                DropdownMenuItem(
                                    text = { Text("Delete") },
                                    onClick = {
                                        showBatchActionMenu = false
                                        showBatchDeleteConfirmation = true
                                    }
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Search bar + selection mode entry
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is driven by uiState.searchQuery: a keystroke goes to the view model
                // and shows up once the new state comes back, so the view model decides the text
                // shown.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = { downloadsViewModel.onSearchQueryChanged(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Search downloads...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                    trailingIcon = {
                        if (uiState.searchQuery.isNotEmpty()) {
                            // Clearing sends an empty query through the same path as typing; the
                            // clear icon appears only while the query is non-empty.
                            IconButton(onClick = { downloadsViewModel.onSearchQueryChanged("") }) {
                                Icon(Icons.Default.Clear, contentDescription = "Clear search")
                            }
                        }
                    },
                    singleLine = true,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.width(6.dp))
                // Sets the default name before raising the flag, so the dialog always opens
                // prefilled with "New Folder".
                IconButton(
                    onClick = {
                        showNewFolderDialog = true
                        newFolderNameInput = "New Folder"
                    }
                ) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "New Folder")
                }
                // This button turns selection mode on; once it is on, the header shows the
                // selection bar instead, with its own exit button.
                IconButton(onClick = { downloadsViewModel.toggleSelectionMode() }) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "Enter selection mode")
                }
                // Refresh is handed to the view model; while it reports isLoading the list area
                // shows a spinner.
                IconButton(onClick = { downloadsViewModel.refresh() }) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "Refresh")
                }
            }
        }

        // Source filter chips
        val availableSources = remember(uiState.allItems) {
            // Default app names come first, then names found on files; blank names are dropped and
            // distinct keeps the first occurrence. Example: defaults [A, B] and detected [B, C,
            // ""] give [A, B, C]. distinct compares exactly, so names differing only in letter
            // case stay separate. The list is rebuilt only when allItems changes.
            val detected = uiState.allItems
                .map { it.source.displayName }
                .filter { it.isNotBlank() }
            (DownloadSource.DEFAULT_FILTER_APPS + detected).distinct()
        }
        // Horizontal scroll lets the chips run past the screen edge instead of wrapping or
        // squeezing.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "All" is highlighted only when neither filter is set; its click clears both, through
            // two view model calls in a row.
            val isAllSelected = uiState.selectedCategory == FileCategory.ALL && uiState.selectedSource == null
            FilterChip(
                selected = isAllSelected,
                onClick = {
                    downloadsViewModel.onCategorySelected(FileCategory.ALL)
                    downloadsViewModel.onSourceSelected(null)
                },
                label = { Text("All") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )


            // These remembered holders belong to this spot in the Row, so the source and type
            // menus keep separate open states; they are used through .value rather than a
            // delegate.
            val showSourceMenu = remember { mutableStateOf(false) }
            val hasSourceSelected = uiState.selectedSource != null
            Box {
                // Tapping the chip opens the menu; when a source is set, its label shows that
                // source name.
                FilterChip(
                    selected = hasSourceSelected,
                    onClick = { showSourceMenu.value = true },
                    label = { 
                        Text(if (hasSourceSelected) "App: ${uiState.selectedSource}" else "Filter App...") 
                    },
                    leadingIcon = {
                        Icon(Icons.Default.Menu, contentDescription = null, modifier = Modifier.size(18.dp))
                    },
                    trailingIcon = {
                        if (hasSourceSelected) {
                            // The small trailing button clears only the source filter; the type
                            // filter stays as it is.
                            IconButton(
                                onClick = { downloadsViewModel.onSourceSelected(null) },
                                modifier = Modifier.size(18.dp)
                            ) {
                                Icon(Icons.Default.ArrowDropDown, contentDescription = "Clear App Filter")
                            }
                        } else {
                            Icon(androidx.compose.material.icons.Icons.Default.ArrowDropDown, contentDescription = "Dropdown", modifier = Modifier.size(18.dp))
                        }
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onTertiaryContainer
                    )
                )
                DropdownMenu(
                    expanded = showSourceMenu.value,
                    onDismissRequest = { showSourceMenu.value = false }
                ) {
                    // "All apps" is bold and checked exactly when selectedSource is null, and
                    // choosing it clears the source filter and closes the menu.
                    DropdownMenuItem(
                        text = {
                            Text(
                                "All apps",
                                fontWeight = if (uiState.selectedSource == null) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            downloadsViewModel.onSourceSelected(null)
                            showSourceMenu.value = false
                        },
                        trailingIcon = {
                            if (uiState.selectedSource == null) {
                                Icon(Icons.Default.Check, contentDescription = null)
                            }
                        }
                    )
                    HorizontalDivider()
                    // Matching ignores letter case, and a null selectedSource never matches,
                    // because the nullable equals returns true for a null receiver only when the
                    // other value is also null.
                    availableSources.forEach { sourceName ->
                        val isSelected = uiState.selectedSource.equals(sourceName, ignoreCase = true)
                        DropdownMenuItem(
                            text = {
                                Text(
                                    sourceName,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                downloadsViewModel.onSourceSelected(sourceName)
                                showSourceMenu.value = false
                            },
                            trailingIcon = {
                                if (isSelected) {
                                    Icon(Icons.Default.Check, contentDescription = null)
                                }
                            }
                        )
                    }
                }
            }


            // Same layout as the source chip, but it works on selectedCategory, with
            // FileCategory.ALL meaning no type filter.
            val showTypeMenu = remember { mutableStateOf(false) }
            val hasTypeSelected = uiState.selectedCategory != FileCategory.ALL
            Box {
                FilterChip(
                    selected = hasTypeSelected,
                    onClick = { showTypeMenu.value = true },
                    label = { 
                        Text(if (hasTypeSelected) "Type: ${uiState.selectedCategory.label}" else "File Type...") 
                    },
                    leadingIcon = {
                        Icon(Icons.Default.List, contentDescription = null, modifier = Modifier.size(18.dp))
                    },
                    trailingIcon = {
                        if (hasTypeSelected) {
                            // Resets the category to ALL without touching the source filter.
                            IconButton(
                                onClick = { downloadsViewModel.onCategorySelected(FileCategory.ALL) },
                                modifier = Modifier.size(18.dp)
                            ) {
                                Icon(Icons.Default.ArrowDropDown, contentDescription = "Clear Type Filter")
                            }
                        } else {
                            Icon(androidx.compose.material.icons.Icons.Default.ArrowDropDown, contentDescription = "Dropdown", modifier = Modifier.size(18.dp))
                        }
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                )
                DropdownMenu(
                    expanded = showTypeMenu.value,
                    onDismissRequest = { showTypeMenu.value = false }
                ) {
                    // Bold and checked when no type is chosen; choosing it sets ALL and closes the
                    // menu.
                    DropdownMenuItem(
                        text = {
                            Text(
                                "All types",
                                fontWeight = if (!hasTypeSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            downloadsViewModel.onCategorySelected(FileCategory.ALL)
                            showTypeMenu.value = false
                        },
                        trailingIcon = {
                            if (!hasTypeSelected) {
                                Icon(Icons.Default.Check, contentDescription = null)
                            }
                        }
                    )
                    HorizontalDivider()
                    // Lists every category except ALL in enum declaration order; ALL already has
                    // its own row at the top.
                    FileCategory.values().filter { it != FileCategory.ALL }.forEach { category ->
                        val isSelected = uiState.selectedCategory == category
                        DropdownMenuItem(
                            text = {
                                Text(
                                    category.label,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                downloadsViewModel.onCategorySelected(category)
                                showTypeMenu.value = false
                            },
                            trailingIcon = {
                                if (isSelected) {
                                    Icon(Icons.Default.Check, contentDescription = null)
                                }
                            }
                        )
                    }
                }
            }
        }

        // Loading wins over the other states: the empty message and the list show only once
        // isLoading is false.
        if (uiState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (uiState.filteredItems.isEmpty()) {
            // Shown whenever filteredItems is empty, whether nothing is downloaded or the search
            // and chips hide every file.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "No downloaded files found",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Try clearing search filters or download a file to see it here.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        } else {
            // Grouped list
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each time group gives a header item and its file rows. LazyColumn needs unique
                // keys, so a file id must appear in only one group; the "header_" prefix keeps
                // header keys apart from file keys.
                uiState.groupedByTime.forEach { (bucket, files) ->
                    item(key = "header_${bucket.name}") {
                        Text(
                            text = bucket.title,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp, start = 2.dp)
                        )
                    }

                    // Keying rows by file id lets Compose keep each row's state attached to its
                    // file when the list reorders.
                    items(files, key = { it.id }) { file ->
                        val isSelected = uiState.selectedFileIds.contains(file.id)

                        // combinedClickable tells a tap from a long press, which is how the list
                        // enters selection mode without the header button.
                        Surface(
                            modifier = Modifier.fillMaxWidth().combinedClickable(
                                onClick = {
                                    if (uiState.isSelectionMode) {
                                        // In selection mode a tap only toggles the file; the file
                                        // is never opened while selecting.
                                        downloadsViewModel.toggleFileSelection(file.id)
                                    } else {
                                        downloadsViewModel.openFile(file)
                                    }
                                },
                                onLongClick = {
                                    if (!uiState.isSelectionMode) {
                                        // A long press on an idle list turns selection mode on
                                        // first, then toggles the pressed file, so selecting
                                        // starts with that file picked. In selection mode a long
                                        // press toggles just like a tap.
                                        downloadsViewModel.toggleSelectionMode()
                                    }
                                    downloadsViewModel.toggleFileSelection(file.id)
                                }
                            ),
                            shape = RoundedCornerShape(18.dp),
                            color = when {
                                // Selected rows get a stronger primary tint, so selection stays
                                // visible even where the checkbox isn't shown.
                                isSelected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f)
                                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                            }
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The checkbox ignores the value it is given and toggles through
                                // the view model, so the checked state always follows
                                // selectedFileIds.
                                if (uiState.isSelectionMode) {
                                    Checkbox(
                                        checked = isSelected,
                                        onCheckedChange = {
                                            downloadsViewModel.toggleFileSelection(file.id)
                                        },
                                        modifier = Modifier.padding(end = 8.dp)
                                    )
                                }
                                // The weighted Column takes the width left over in the row; long
                                // names are cut to one line with an ellipsis.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = file.name,
                                        style = MaterialTheme.typography.titleSmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Spacer(Modifier.height(3.dp))

                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Size text comes already formatted from FileItem; the
                                        // screen does no unit conversion.
                                        Text(
                                            text = file.formattedSize,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.outline
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // A trailing spacer item keeps the last row off the bottom edge.
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    // Single file send-to-peer dialog
    showSendToPeerDialogForFile?.let { item ->
        val syncState by syncViewModel.uiState.collectAsState()
        // Sync state is collected only inside this let block, so the peer list is read only while
        // the dialog is up. "Open Sync" closes the dialog and navigates without sending.
        AlertDialog(
            onDismissRequest = { showSendToPeerDialogForFile = null },
            confirmButton = {
                TextButton(onClick = {
                    showSendToPeerDialogForFile = null
                    onNavigateToSync()
                }) { Text("Open Sync") }
            },
            dismissButton = {
                TextButton(onClick = { showSendToPeerDialogForFile = null }) { Text("Cancel") }
            },
            title = { Text("Send to Device") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The file name comes from the FileItem captured when the dialog opened.
                    Text("Choose nearby device to send \"${item.name}\":")
                    // With no peers known yet the dialog has no send target; the only way forward
                    // is "Open Sync".
                    if (syncState.peers.isEmpty()) {
                        Text(
                            "No devices found on Wi-Fi yet. Open the Sync tab to discover or enter IP manually.",
                            color = MaterialTheme.colorScheme.outline
                        )
                    } else {
                        // Tapping a peer starts the send, closes the dialog and then navigates, in
                        // that order.
                        syncState.peers.forEach { peer ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The transfer is handed to SyncViewModel before
                                        // navigation, so it is already started when the sync
                                        // screen appears.
                                        syncViewModel.sendFileToPeer(peer, item)
                                        showSendToPeerDialogForFile = null
                                        onNavigateToSync()
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Text(
                                    text = peer.name,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // Batch delete floating alert dialog
    if (showBatchDeleteConfirmation) {
        // count is read at composition, so title and body show the same number; it counts every
        // selected id, including hidden ones.
        val count = uiState.selectedFileIds.size
        // Confirm closes the dialog before calling deleteSelectedFiles, and the view model decides
        // which files are really removed. Dismissing or Cancel only closes the dialog, and the
        // selection stays.
        AlertDialog(
            onDismissRequest = { showBatchDeleteConfirmation = false },
            confirmButton = {
                Button(
                    onClick = {
                        showBatchDeleteConfirmation = false
                        downloadsViewModel.deleteSelectedFiles()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showBatchDeleteConfirmation = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Delete $count items?")
            },
            text = {
                Text("Are you sure you want to permanently delete $count selected files? Any protected system or application files will be safely preserved.")
            }
        )
    }

    // Batch Send to Peer Dialog
    if (showBatchSendToPeerDialog) {
        // Batch send collects sync state the same way, only while its dialog is up.
        val syncState by syncViewModel.uiState.collectAsState()
        val count = uiState.selectedFileIds.size
        // Files are taken from allItems, not filteredItems, so selected files hidden by the
        // filters are still sent. Ids missing from allItems are dropped: with 3 ids selected and
        // one gone, count shows 3 while 2 files are sent.
        val selectedFiles = remember(uiState.selectedFileIds, uiState.allItems) {
            uiState.allItems.filter { uiState.selectedFileIds.contains(it.id) }
        }
        // "Open Sync" and Cancel both close the dialog without sending; only tapping a peer sends.
        AlertDialog(
            onDismissRequest = { showBatchSendToPeerDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showBatchSendToPeerDialog = false
                    onNavigateToSync()
                }) {
                    Text("Open Sync")
                }
            },
            dismissButton = {
                TextButton(onClick = { showBatchSendToPeerDialog = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Send $count Files via Wi-Fi")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Select a nearby device to send $count files:")
                    // No peers means nothing to send to; the message points to the sync tab.
                    if (syncState.peers.isEmpty()) {
                        Text(
                            "No devices found on Wi-Fi. Make sure the other device has OmniFiles open or use the Sync tab.",
                            color = MaterialTheme.colorScheme.outline
                        )
                    } else {
                        // A peer tap sends, closes the dialog, ends selection mode and navigates.
                        // Ending selection after the send is fine because selectedFiles was
                        // already passed in.
                        syncState.peers.forEach { peer ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The list passed is the remembered value from this
                                        // composition, so clearing the selection afterwards does
                                        // not change what is sent.
                                        syncViewModel.sendMultipleFilesToPeer(peer, selectedFiles)
                                        showBatchSendToPeerDialog = false
                                        downloadsViewModel.exitSelectionMode()
                                        onNavigateToSync()
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Text(
                                    text = peer.name,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // Batch Move Dialog
    if (showBatchMoveDialog) {
        // The title uses singular or plural from count; one selected file gives "Move 1 File".
        val count = uiState.selectedFileIds.size
        // Paths are rebuilt from allItems on every recomposition while the dialog is up, so they
        // follow the current selection.
        val selectedPaths = uiState.allItems
            .filter { uiState.selectedFileIds.contains(it.id) }
            .map { it.path }
        // selectedPaths is passed by position as the third argument; choosing a folder closes the
        // picker before moveSelectedFiles runs.
        FolderPickerDialog(
            title = "Move $count ${if (count == 1) "File" else "Files"}",
            fileRepository = downloadsViewModel.getFileRepository(),
            selectedPaths,
            onDismiss = { showBatchMoveDialog = false },
            onSelect = { targetPath ->
                showBatchMoveDialog = false
                downloadsViewModel.moveSelectedFiles(targetPath)
            }
        )
    }

    // New Folder Alert Dialog
    if (showNewFolderDialog) {
        // The name is trimmed before use; if nothing is left, Create does nothing and the dialog
        // stays open, so no blank name reaches the view model.
        AlertDialog(
            onDismissRequest = { showNewFolderDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val nameTrimmed = newFolderNameInput.trim()
                        if (nameTrimmed.isNotEmpty()) {
                            // Closes the dialog before the create call, as the other dialogs do.
                            showNewFolderDialog = false
                            // The trimmed name is passed on; where the folder goes and how a
                            // clashing name is handled are up to the view model.
                            downloadsViewModel.createFolder(nameTrimmed)
                        }
                    }
                ) {
                    Text("Create")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showNewFolderDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("New Folder") },
            text = {
                OutlinedTextField(
                    value = newFolderNameInput,
                    onValueChange = { newFolderNameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Folder name") },
                    singleLine = true
                )
            }
        )
    }
}

// Top-level helpers of the downloads feed screen.
// They read and write the screen's state delegates and hold the batch move handler.
fun readUiState(delegate: State<DownloadsUiState>): DownloadsUiState = delegate.value

/**
 * Returns the holder's current value; read during composition, this also subscribes the caller to
 * later changes.
 */
private fun readSendToPeerFile(delegate: MutableState<FileItem?>): FileItem? = delegate.value

/**
 * Assigning value marks the holder changed, so composables reading it recompose.
 */
fun writeSendToPeerFile(
    delegate: MutableState<FileItem?>,
    value: FileItem?
) {
    delegate.value = value
}

/**
 * Same pattern as the other readers: a plain read of the holder's current value.
 */
private fun readShowBatchSendToPeerDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Writing true or false here flips the batch send flag that the screen reads for that dialog.
 */
fun writeShowBatchSendToPeerDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchDeleteConfirmation(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Sets the flag that the screen reads for the delete confirmation dialog.
 */
fun writeShowBatchDeleteConfirmation(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchMoveDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Used by onBatchMoveDestination below to close the move picker.
 */
fun writeShowBatchMoveDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchActionMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowBatchActionMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowNewFolderDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Sets the flag that the screen reads for the new-folder dialog; the name buffer is a separate
 * holder.
 */
fun writeShowNewFolderDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readNewFolderNameInput(delegate: MutableState<String>): String = delegate.value

/**
 * Replaces the whole text held by the name holder.
 */
fun writeNewFolderNameInput(
    delegate: MutableState<String>,
    value: String
) {
    delegate.value = value
}

private fun readShowSourceMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeShowSourceMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowTypeMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeShowTypeMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

/**
 * Returns the current SyncUiState snapshot from the given State.
 */
private fun readSyncState(delegate: State<SyncUiState>): SyncUiState = delegate.value

/**
 * Same read as readSyncState, one plain value read from the given State.
 */
private fun readSyncStateAgain(delegate: State<SyncUiState>): SyncUiState = delegate.value

/**
 * Handles a chosen move destination with the same steps and order as the picker's inline onSelect:
 * close the dialog flag, then move.
 */
private fun onBatchMoveDestination(
    viewModel: DownloadsViewModel,
    showBatchMoveDialog: MutableState<Boolean>,
    destinationPath: String
) {
    // The flag goes down first, so the picker closes even if the move that follows takes time.
    writeShowBatchMoveDialog(delegate = showBatchMoveDialog, value = false)
    // The view model moves whatever is selected at call time; no paths are passed from here.
    viewModel.moveSelectedFiles(destinationPath)
}
