package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other actions this is not a () -> Unit: invoke suspends, so callers need a coroutine.
 * newName is fixed at construction.
 */
private class RenameFileAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val newName: String,
    private val currentPath: MutableState<String>,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val isHomeMode: MutableState<Boolean>,
    private val isStorageRootsMode: MutableState<Boolean>,
    private val isFolderLoading: MutableState<Boolean>,
    private val folderSearchQuery: MutableState<String>,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
    private val folderItems: MutableState<List<FileItem>>,
) {
    suspend operator fun invoke() {
        // Rename completes before reloading; if it throws, no reload occurs. currentPath.value is
        // read after the rename.
        fileRepository.renameFile(file.path, newName)
        // Reload the current folder so the listing shows the new name.
        loadDir(
            downloadsViewModel,
            scope,
            isHomeMode,
            isStorageRootsMode,
            isFolderLoading,
            fileRepository,
            currentPath,
            folderSearchQuery,
            selectedFolderItemIds,
            isFolderSelectionMode,
            folderItems,
            currentPath.value,
        )
    }
}
