package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

/** Usuwa plik i odświeża bieżący folder. */
private class DeleteFileAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        fileRepository.deleteFile(file.path)
        // Runs only after deleteFile returns. It reloads currentPath as read at that point, not
        // the deleted file's parent, and loading uses the captured scope.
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
            path = currentPath.value,
        )
    }

}
