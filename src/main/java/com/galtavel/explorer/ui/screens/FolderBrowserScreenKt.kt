package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

@Composable
internal fun FolderBrowserScreen(
    downloadsViewModel: DownloadsViewModel,
    fileRepository: FileRepository
) {
    val downloadsUiState by downloadsViewModel.uiState.collectAsState()
    // Only one of home and storage-roots mode is on at a time; loadStorageRoots sets both flags to
    // keep that.
    var isHomeMode by remember { mutableStateOf(true) }
    var isStorageRootsMode by remember { mutableStateOf(false) }
    var currentPath by remember { mutableStateOf("") }
    var folderItems by remember { mutableStateOf<List<FileItem>>(emptyList()) }
    var isFolderLoading by remember { mutableStateOf(false) }
    var isThumbnailView by remember { mutableStateOf(false) }
    var folderSearchQuery by remember { mutableStateOf("") }
    var selectedFolderItemIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isFolderSelectionMode by remember { mutableStateOf(false) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    var newFolderNameInput by remember { mutableStateOf("") }
    var showBatchActionMenu by remember { mutableStateOf(false) }
    var showBatchDeleteConfirmation by remember { mutableStateOf(false) }
    var showBatchSendToPeerDialog by remember { mutableStateOf(false) }
    var showBatchMoveDialog by remember { mutableStateOf(false) }
    var showFolderJumpMenu by remember { mutableStateOf(false) }
    var showSendToPeerDialogForFile by remember { mutableStateOf<FileItem?>(null) }

    // Switches to the storage roots list and clears search and selection state.
    fun loadStorageRoots() {
        isHomeMode = false
        isStorageRootsMode = true
        // The downloads selection is exited too, so a selection made there does not carry into the
        // roots list.
        downloadsViewModel.exitSelectionMode()
        folderSearchQuery = ""
        // Ids chosen in the previous list may not match the roots list, so the selection is
        // dropped along with selection mode.
        selectedFolderItemIds = emptySet()
        isFolderSelectionMode = false
        // getRootDirectories returns the list directly, so it replaces the items in one step and
        // loading is cleared right after.
        folderItems = fileRepository.getRootDirectories()
        isFolderLoading = false
    }

}
