package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Zmienia nazwę elementu folderu i odświeża bieżący folder. */
private class RenameFolderItemAction(
    private val scope: CoroutineScope,
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val currentPath: MutableState<String>,
    private val downloadsViewModel: DownloadsViewModel,
    private val isHomeMode: MutableState<Boolean>,
    private val isStorageRootsMode: MutableState<Boolean>,
    private val isFolderLoading: MutableState<Boolean>,
    private val folderSearchQuery: MutableState<String>,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
    private val folderItems: MutableState<List<FileItem>>,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        // Rename and reload run in order inside one coroutine, so the reload starts only after
        // renameFile returns.
        scope.launch {
            fileRepository.renameFile(file.path, newName)
            // currentPath is read when the rename finishes, not when the action was built, so
            // whichever folder is open at that moment gets reloaded.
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

}
