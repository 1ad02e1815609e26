package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

/** Wczytuje folder wskazany przez element. */
private class ReloadFolderAction(
    private val file: FileItem,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val isHomeMode: MutableState<Boolean>,
    private val isStorageRootsMode: MutableState<Boolean>,
    private val isFolderLoading: MutableState<Boolean>,
    private val fileRepository: FileRepository,
    private val currentPath: MutableState<String>,
    private val folderSearchQuery: MutableState<String>,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
    private val folderItems: MutableState<List<FileItem>>,
) : () -> Unit {
    override fun invoke() {
        // Loads the item's own path rather than currentPath.value. That opens the item instead of
        // refreshing the open folder.
        loadDir(
            downloadsViewModel = downloadsViewModel,
            scope = scope,
            isHomeMode = isHomeMode,
            isStorageRootsMode = isStorageRootsMode,
            isFolderLoading = isFolderLoading,
            fileRepository = fileRepository,
            currentPath = currentPath,
            folderSearchQuery = folderSearchQuery,
            selectedFolderItemIds = selectedFolderItemIds,
            isFolderSelectionMode = isFolderSelectionMode,
            folderItems = folderItems,
            path = file.path,
        )
    }

}
