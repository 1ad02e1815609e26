package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.launch

/**
 * Rename callback that takes the new name. The rename and the reload run in one coroutine in
 * scope.
 */
internal class RenameFileAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val currentPath: androidx.compose.runtime.MutableState<String?>,
    private val downloadsViewModel: DownloadsViewModel,
    private val isHomeMode: androidx.compose.runtime.MutableState<Boolean>,
    private val isStorageRootsMode: androidx.compose.runtime.MutableState<Boolean>,
    private val isFolderLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val folderSearchQuery: androidx.compose.runtime.MutableState<String>,
    private val selectedFolderItemIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val isFolderSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val folderItems: androidx.compose.runtime.MutableState<List<FileItem>>
) : (String) -> Unit {
    override fun invoke(newName: String) {
        scope.launch {
            // The reload waits in this coroutine until renameFile returns, and it is skipped if
            // renameFile throws. currentPath is read only then, so a folder opened in between is
            // the one reloaded.
            fileRepository.renameFile(file.path, newName)
            // Reload the current directory so the renamed entry shows up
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
                requestedPath = currentPath.value
            )
        }
    }
}
