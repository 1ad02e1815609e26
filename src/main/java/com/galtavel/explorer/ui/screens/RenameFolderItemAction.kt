/*
 * Renames a folder entry through the repository and then reloads the current directory into the
 * shared Compose state holders. The private class is a (String) -> Unit callback that takes the
 * new name when called and launches the rename and reload in the given scope. The internal class
 * fixes the name at construction and has a suspend invoke that the caller must run from a
 * coroutine. Both read the current path only after renameFile returns.
 */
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
        // launch returns at once, so the caller goes on before the rename or the reload has run.
        scope.launch {
            // The rename runs before loadDir in the same coroutine, so the listing is reloaded
            // after the file has its new name.
            fileRepository.renameFile(file.path, newName)
            // path is read from currentPath.value at this point, so a navigation made while the
            // rename ran decides which folder is reloaded.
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

/**
 * Same rename-then-reload as the callback above, but the name is fixed when the object is built.
 */
internal class RenameFolderItemToAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val newName: String,
    private val currentPathState: MutableState<String>,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val isHomeModeState: MutableState<Boolean>,
    private val isStorageRootsModeState: MutableState<Boolean>,
    private val isFolderLoadingState: MutableState<Boolean>,
    private val folderSearchQueryState: MutableState<String>,
    private val selectedFolderItemIdsState: MutableState<Set<String>>,
    private val isFolderSelectionModeState: MutableState<Boolean>,
    private val folderItemsState: MutableState<List<FileItem>>,
) {
    /**
     * Suspends in the caller's coroutine, and the stored scope is only passed on to loadDir.
     */
    suspend operator fun invoke() {
        fileRepository.renameFile(file.path, newName)
        // The arguments are positional, so they must follow loadDir's parameter order, with the
        // current path value last.
        loadDir(downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState, isFolderLoadingState, fileRepository, currentPathState, folderSearchQueryState, selectedFolderItemIdsState, isFolderSelectionModeState, folderItemsState, currentPathState.value)
    }
}
