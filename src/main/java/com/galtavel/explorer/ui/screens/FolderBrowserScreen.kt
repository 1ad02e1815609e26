/*
 * Runs the Files tab as one composable that keeps all browser state in remembered MutableState
 * holders and hands those holders to top-level helpers, which change them directly. Two flags pick
 * the mode: isHomeMode shows the quick-jump bar and downloads feed; otherwise isStorageRootsMode
 * picks the storage roots list over the folder at currentPath. Selection comes from the downloads
 * view model in home mode and from a local id set elsewhere, and the batch menu and dialogs all
 * read the ids and files derived from that choice. The dialogs are drawn after the main Column
 * whenever their show flags are set. loadStorageRoots performs the switch into roots mode and
 * fills the list in one synchronous pass.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.DownloadSource
import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.ui.components.FolderPickerDialog
import com.galtavel.explorer.ui.components.QuickJumpBar
import com.galtavel.explorer.ui.components.QuickJumpChoiceDialog
import com.galtavel.explorer.ui.components.QuickJumpMenuContent
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel
import kotlinx.coroutines.launch

/**
 * The Files tab: home view (quick jump and the downloads radar), the storage roots, or one
 * folder's items as a list or as thumbnails, with the batch menu and the dialogs it opens.
 */
@Composable
internal fun FolderBrowserScreen(
    downloadsViewModel: DownloadsViewModel,
    fileRepository: FileRepository,
    quickJumpViewModel: QuickJumpViewModel,
    onSendFile: (FileItem) -> Unit,
    onShareFile: (FileItem) -> Unit,
    syncViewModel: SyncViewModel,
    onNavigateToGroups: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Delegated collection makes every emission of the downloads state recompose this screen, so
    // selection, filters and items below always reflect the latest view model state.
    val downloadsUiState by downloadsViewModel.uiState.collectAsState()
    // Kept as a State object rather than delegated; its value is read only when the batch send
    // dialog is composed.
    val syncState = syncViewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // isHomeMode takes precedence over isStorageRootsMode everywhere they are checked, so the
    // roots flag only matters while home mode is off.
    val isHomeMode = remember { mutableStateOf(true) }
    val isStorageRootsMode = remember { mutableStateOf(false) }
    // Stays empty until a folder is opened, and is only shown as the title when neither mode flag
    // is set.
    val currentPath = remember { mutableStateOf("") }
    val folderItems = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    val isFolderLoading = remember { mutableStateOf(false) }
    val isThumbnailView = remember { mutableStateOf(false) }
    val folderSearchQuery = remember { mutableStateOf("") }
    // The folder-mode selection is kept apart from the downloads view model's selection, and both
    // are cleared together after a batch send.
    val selectedFolderItemIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isFolderSelectionMode = remember { mutableStateOf(false) }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val newFolderNameInput = remember { mutableStateOf("") }
    val showBatchActionMenu = remember { mutableStateOf(false) }
    val showBatchDeleteConfirmation = remember { mutableStateOf(false) }
    val showBatchSendToPeerDialog = remember { mutableStateOf(false) }
    val showBatchMoveDialog = remember { mutableStateOf(false) }
    val showFolderJumpMenu = remember { mutableStateOf(false) }
    // Doubles as the open flag and the payload: a non-null file opens the single-file send dialog
    // for that file, and null closes it.
    val showSendToPeerDialogForFile = remember { mutableStateOf<FileItem?>(null) }
    val showAppFilterDialog = remember { mutableStateOf(false) }
    val showTypeFilterDialog = remember { mutableStateOf(false) }
    // Shared by both send dialogs, so an address typed in one is still there when the other opens.
    val manualIpInput = remember { mutableStateOf("") }

    // The tab opens in home mode, so its quick-jump items are loaded once here; goHome reloads them.
    LaunchedEffect(quickJumpViewModel) { quickJumpViewModel.refresh() }

    // Recomputed on each recomposition: a blank query keeps every item, otherwise names are
    // matched as case-insensitive substrings, e.g. the query "rep" keeps "Report.pdf" and drops
    // "notes.txt".
    val displayedFolderItems = folderItems.value.filter {
        folderSearchQuery.value.isBlank() || it.name.contains(folderSearchQuery.value, ignoreCase = true)
    }
    // The same ids drive the batch menu and the delete dialog's count, so the active selection
    // source must follow the current mode.
    val selectedIds = if (isHomeMode.value) downloadsUiState.selectedFileIds else selectedFolderItemIds.value
    // Ids are resolved against the unfiltered lists (allItems, folderItems), so selected items
    // hidden by a filter or search are still included in batch moves and sends.
    val selectedFiles = if (isHomeMode.value) downloadsUiState.allItems.filter { it.id in selectedIds }
        else folderItems.value.filter { it.id in selectedIds }

    Column(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // goHome receives the mode, selection and view model holders it resets when the home
            // button is tapped.
            IconButton(onClick = { goHome(downloadsViewModel, quickJumpViewModel, isHomeMode, isStorageRootsMode, isFolderSelectionMode, selectedFolderItemIds) }) {
                Icon(Icons.Default.Home, contentDescription = "Home")
            }
            // navigateUp receives the scope and the path, list, loading, search and selection
            // holders it works on; the icon reflects whether roots mode is active.
            IconButton(onClick = {
                navigateUp(fileRepository, downloadsViewModel, isHomeMode, isStorageRootsMode, folderItems, isFolderLoading, currentPath, folderSearchQuery, selectedFolderItemIds, isFolderSelectionMode, scope)
            }) { UpAllStoragesIcon(isStorageRootsMode) }
            Text(
                text = when {
                    isHomeMode.value -> "Downloads Radar"
                    isStorageRootsMode.value -> "All Storages"
                    else -> currentPath.value
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The count and cancel button appear only for folder selection; cancelling clears both
            // the flag and the id set so no stale ids survive.
            if (isFolderSelectionMode.value) {
                Text("${selectedFolderItemIds.value.size} selected", style = MaterialTheme.typography.labelLarge)
                IconButton(onClick = { isFolderSelectionMode.value = false; selectedFolderItemIds.value = emptySet() }) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel selection")
                }
            }
            // ToggleThumbnailViewAction is called during composition and its result becomes the
            // click handler.
            IconButton(onClick = ToggleThumbnailViewAction(isThumbnailView)) { FolderViewModeIcon(isThumbnailView) }
            // The quick-jump menu exists only in home mode, since its filters act on the downloads
            // feed.
            if (isHomeMode.value) {
                Box {
                    IconButton(onClick = { showFolderJumpMenu.value = true }) {
                        Icon(Icons.Default.FilterList, contentDescription = "Quick Jump menu")
                    }
                    DropdownMenu(expanded = showFolderJumpMenu.value, onDismissRequest = { showFolderJumpMenu.value = false }) {
                        // The menu content gets the menu and filter-dialog state holders so it can
                        // close itself and open either filter dialog.
                        QuickJumpMenuContent(
                            selectedFilter = quickJumpViewModel.selectedFilter.collectAsState(),
                            selectedSource = downloadsUiState.selectedSource,
                            selectedCategory = downloadsUiState.selectedCategory,
                            viewModel = quickJumpViewModel,
                            showMenu = showFolderJumpMenu,
                            showAppFilterDialog = showAppFilterDialog,
                            showTypeFilterDialog = showTypeFilterDialog,
                            onBrowseFolders = {
                                loadStorageRoots(downloadsViewModel, fileRepository, isHomeMode, isStorageRootsMode, folderSearchQuery, selectedFolderItemIds, isFolderSelectionMode, folderItems, isFolderLoading)
                            },
                            onToggleSelectMode = { downloadsViewModel.toggleSelectionMode() },
                            onNewFolder = ShowNewFolderDialogAction(newFolderNameInput, showNewFolderDialog),
                            onSelectSource = { source -> if (source != downloadsUiState.selectedSource) downloadsViewModel.onSourceSelected(source) },
                            onSelectCategory = { downloadsViewModel.onCategorySelected(it) }
                        )
                    }
                }
            }
            // The batch menu is offered in every mode, acting on whichever selection selectedIds
            // currently points to.
            Box {
                IconButton(onClick = { showBatchActionMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Batch actions")
                }
                DropdownMenu(expanded = showBatchActionMenu.value, onDismissRequest = { showBatchActionMenu.value = false }) {
                    FolderBrowserBatchMenu(
                        selectedIds = selectedIds,
                        isHomeMode = isHomeMode,
                        downloadsViewModel = downloadsViewModel,
                        displayedFolderItems = displayedFolderItems,
                        folderItems = folderItems,
                        selectedFolderItemIds = selectedFolderItemIds,
                        isFolderSelectionMode = isFolderSelectionMode,
                        fileRepository = fileRepository,
                        totalSelectableCount = if (isHomeMode.value) downloadsUiState.filteredItems.size else displayedFolderItems.size,
                        showBatchActionMenu = showBatchActionMenu,
                        newFolderNameInput = newFolderNameInput,
                        showNewFolderDialog = showNewFolderDialog,
                        showBatchSendToPeerDialog = showBatchSendToPeerDialog,
                        showBatchMoveDialog = showBatchMoveDialog,
                        showBatchDeleteConfirmation = showBatchDeleteConfirmation
                    )
                }
            }
        }

        if (isHomeMode.value) {
            // A tap on a quick-jump item opens that file by its path through the repository.
            QuickJumpBar(quickJumpViewModel) { fileRepository.openFile(it.path) }
            DownloadsFeedScreen(downloadsViewModel, syncViewModel, onNavigateToGroups, Modifier.weight(1f))
        } else {
            // The search field is hidden in roots mode, where the list holds storage roots rather
            // than folder contents.
            if (!isStorageRootsMode.value) {
                OutlinedTextField(
                    value = folderSearchQuery.value,
                    onValueChange = { folderSearchQueryChanged(isHomeMode, downloadsViewModel, folderSearchQuery, it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    placeholder = { Text("Search in folder...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
            // While loading, a centered spinner replaces the grid entirely.
            if (isFolderLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // The item renderer is built once per recomposition with all the holders it needs
                // and then invoked per index inside the grid.
                val gridItem = FolderBrowserGridItem(
                    displayedFolderItems, isHomeMode, isStorageRootsMode, downloadsViewModel, scope, currentPath,
                    folderSearchQuery, fileRepository, isThumbnailView, onShareFile, isFolderLoading,
                    selectedFolderItemIds, isFolderSelectionMode, folderItems, showSendToPeerDialogForFile,
                    newFolderNameInput, showNewFolderDialog
                )
                // Thumbnails use adaptive columns at least 180dp wide: a 400dp screen minus 32dp
                // padding leaves 368dp, and (368 + 8) / (180 + 8) gives 2 columns; list view is a
                // single column.
                LazyVerticalGrid(
                    columns = if (isThumbnailView.value) GridCells.Adaptive(180.dp) else GridCells.Fixed(1),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by id, so ids must be unique within the displayed list; the
                    // grid rejects duplicate keys.
                    items(displayedFolderItems.size, key = { displayedFolderItems[it].id }) { index -> gridItem.invoke(this, index) }
                }
            }
        }
    }

    // Dialogs are drawn outside the Column so they overlay whichever mode is showing.
    if (showNewFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewFolderDialog.value = false },
            title = { Text("New Folder") },
            text = {
                OutlinedTextField(
                    value = newFolderNameInput.value,
                    onValueChange = { newFolderNameInput.value = it },
                    label = { Text("Folder name") },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(onClick = {
                    val name = newFolderNameInput.value.trim()
                    if (name.isNotEmpty()) {
                        // Only a name that is non-empty after trimming closes the dialog and
                        // creates a folder; a blank name leaves the dialog open and does nothing.
                        showNewFolderDialog.value = false
                        // Home and roots mode have no current folder, so new folders go to the
                        // repository's default download path there.
                        val parent = if (isHomeMode.value || isStorageRootsMode.value) fileRepository.getDefaultDownloadPath() else currentPath.value
                        // Creation and the following reload run in the screen's coroutine scope,
                        // so they are cancelled if the screen leaves composition.
                        scope.launch {
                            createFolderAndReload(fileRepository, parent, name, downloadsViewModel, isHomeMode, currentPath, scope, isStorageRootsMode, isFolderLoading, folderSearchQuery, selectedFolderItemIds, isFolderSelectionMode, folderItems)
                        }
                    }
                }) { Text("Create") }
            },
            dismissButton = { OutlinedButton(onClick = { showNewFolderDialog.value = false }) { Text("Cancel") } }
        )
    }

    if (showBatchDeleteConfirmation.value) {
        // The count comes from the raw ids, which can exceed the number of files resolved for the
        // move dialog if some ids no longer match an item.
        val count = selectedIds.size
        AlertDialog(
            onDismissRequest = { showBatchDeleteConfirmation.value = false },
            title = { Text("Delete $count items?") },
            text = { Text("Protected system files among them are kept.") },
            confirmButton = {
                Button(
                    onClick = {
                        showBatchDeleteConfirmation.value = false
                        if (isHomeMode.value) {
                            // Home-mode deletion is left to the view model; folder mode deletes
                            // and reloads through the helper inside a coroutine.
                            downloadsViewModel.deleteSelectedFiles()
                        } else scope.launch {
                            deleteSelectedAndReload(fileRepository, folderItems, selectedFolderItemIds, currentPath, downloadsViewModel, scope, isHomeMode, isStorageRootsMode, isFolderLoading, folderSearchQuery, isFolderSelectionMode)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Delete") }
            },
            dismissButton = { OutlinedButton(onClick = { showBatchDeleteConfirmation.value = false }) { Text("Cancel") } }
        )
    }

    if (showBatchMoveDialog.value) {
        // Counted from the resolved files, so the title matches the number of paths passed to the
        // picker; exactly one gives "File", any other count gives "Files".
        val count = selectedFiles.size
        FolderPickerDialog(
            title = "Move $count ${if (count == 1) "File" else "Files"}",
            fileRepository = fileRepository,
            selectedPaths = selectedFiles.map { it.path },
            onDismiss = { showBatchMoveDialog.value = false },
            onSelect = { destination ->
                onDestinationPicked(destination, downloadsViewModel, fileRepository, scope, showBatchMoveDialog, isHomeMode, folderItems, selectedFolderItemIds, currentPath, isStorageRootsMode, isFolderLoading, folderSearchQuery, isFolderSelectionMode)
            }
        )
    }

    if (showBatchSendToPeerDialog.value) {
        // Directories are dropped, so the title and the send both count files only: 2 files and 1
        // folder selected gives "Send 2 files".
        val files = selectedFiles.filter { !it.isDirectory }
        SendToPeerDialog("Send ${files.size} files to a device", syncState.value.peers, manualIpInput, syncViewModel,
            onDismiss = { showBatchSendToPeerDialog.value = false }) { peer ->
            syncViewModel.sendMultipleFilesToPeer(peer, files)
            // After a send, both selection states are cleared whatever the mode, so neither the
            // downloads feed nor the folder keeps a stale selection.
            showBatchSendToPeerDialog.value = false
            downloadsViewModel.exitSelectionMode()
            isFolderSelectionMode.value = false
            selectedFolderItemIds.value = emptySet()
        }
    }

    // The single-file dialog collects the sync state itself each time it is composed instead of
    // reading syncState.
    showSendToPeerDialogForFile.value?.let { file ->
        SendToPeerDialog("Send \"${file.name}\" to a device", syncViewModel.uiState.collectAsState().value.peers, manualIpInput, syncViewModel,
            onDismiss = { showSendToPeerDialogForFile.value = null },
            onOpenSync = { showSendToPeerDialogForFile.value = null; onSendFile(file) }) { peer ->
            syncViewModel.sendFileToPeer(peer, file)
            // Only this dialog passes onOpenSync, which closes it and hands the file to onSendFile
            // instead of sending directly.
            showSendToPeerDialogForFile.value = null
        }
    }

    if (showAppFilterDialog.value) {
        // "All" stands for no source: a null selection preselects "All", and choosing "All" sends
        // null; the view model is called only when the choice changes.
        QuickJumpChoiceDialog("Filter by app", listOf("All") + DownloadSource.DEFAULT_FILTER_APPS, downloadsUiState.selectedSource ?: "All",
            onChoose = { choice ->
                val source = choice.takeUnless { it == "All" }
                if (source != downloadsUiState.selectedSource) downloadsViewModel.onSourceSelected(source)
            },
            onDismiss = { showAppFilterDialog.value = false })
    }
    if (showTypeFilterDialog.value) {
        // The chosen label is mapped back to the first category carrying that label, so category
        // labels are expected to be distinct.
        QuickJumpChoiceDialog("Filter by type", FileCategory.entries.map { it.label }, downloadsUiState.selectedCategory.label,
            onChoose = { label -> downloadsViewModel.onCategorySelected(FileCategory.entries.first { it.label == label }) },
            onDismiss = { showTypeFilterDialog.value = false })
    }
}

/** The peers found by the sync tab, a tap sends; an address can be added by hand. */
@Composable
private fun SendToPeerDialog(
    title: String,
    peers: List<PeerDevice>,
    manualIpInput: MutableState<String>,
    syncViewModel: SyncViewModel,
    onDismiss: () -> Unit,
    onOpenSync: (() -> Unit)? = null,
    onPeerChosen: (PeerDevice) -> Unit
) {
    // The dialog shows the given peers plus a manual address row; each tap on a peer calls
    // onPeerChosen and leaves closing to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no peers the hint is shown, but the manual entry row below is present in
                // both cases.
                if (peers.isEmpty()) {
                    Text("No devices found on Wi-Fi yet. Add one by its address:", color = MaterialTheme.colorScheme.outline)
                }
                peers.forEach { peer ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable { onPeerChosen(peer) },
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        // Each peer is shown by name and host so peers with the same name can
                        // still be told apart.
                        Text("${peer.name} (${peer.host})", modifier = Modifier.padding(10.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = manualIpInputValue(manualIpInput),
                        onValueChange = { setManualIpInput(manualIpInput, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("IP address") },
                        singleLine = true
                    )
                    // The typed text lives in screen state, so it is handed to the view model
                    // immediately before addManualPeer, and the field is cleared afterwards.
                    TextButton(onClick = {
                        syncViewModel.onManualIpChanged(manualIpInputValue(manualIpInput))
                        syncViewModel.addManualPeer()
                        setManualIpInput(manualIpInput, "")
                    }) { Text("Add") }
                }
            }
        },
        confirmButton = { onOpenSync?.let { TextButton(onClick = it) { Text("Open Sync") } } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

// Switches to the storage roots list and clears search and selection state.
internal fun loadStorageRoots(
    downloadsViewModel: DownloadsViewModel,
    fileRepository: FileRepository,
    isHomeMode: MutableState<Boolean>,
    isStorageRootsMode: MutableState<Boolean>,
    folderSearchQuery: MutableState<String>,
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    folderItems: MutableState<List<FileItem>>,
    isFolderLoading: MutableState<Boolean>
) {
    // Both flags are set, so the title reads "All Storages" and the search field is hidden.
    isHomeMode.value = false
    isStorageRootsMode.value = true
    // The downloads view model's selection is ended as well, so no home-mode selection carries
    // into roots mode.
    downloadsViewModel.exitSelectionMode()
    folderSearchQuery.value = ""
    selectedFolderItemIds.value = emptySet()
    isFolderSelectionMode.value = false
    // The roots are fetched synchronously on the calling thread, so the list is already filled
    // when the loading flag is cleared on the next line.
    folderItems.value = fileRepository.getRootDirectories()
    isFolderLoading.value = false
}
