/*
 * Renames a captured file to a new name, either through the downloads view model or directly
 * through the repository followed by a reload of the folder currently shown. The reload actions
 * pass the screen's MutableState holders through to loadDir unchanged. They also pass
 * currentPath.value, read after the rename, so the listing and its loading, search and selection
 * state belong to the screen that built them. RenameFileAndReloadAction launches this work on its
 * scope. RenameFileToAndReloadAction fixes the new name at construction and must be invoked from a
 * coroutine.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The new name arrives with each call rather than at construction, so one instance can serve
 * several rename attempts on the same file.
 */
class RenameFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : (String) -> Unit {
    override operator fun invoke(newName: String) {
        downloadsViewModel.renameFile(file, newName)
    }
}

/**
 * Fits a (String) -> Unit callback: invoke returns at once, and the rename and reload run in order
 * in a coroutine on scope, so a rename that throws never reaches loadDir.
 */
internal class RenameFileAndReloadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val currentPath: androidx.compose.runtime.MutableState<String>,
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
                path = currentPath.value
            )
        }
    }
}

/**
 * Being private and top-level, this class is visible only in this file; it is not a function type,
 * the name is bound when the object is created, and invoke suspends, so the caller supplies the
 * coroutine.
 */
private class RenameFileToAndReloadAction(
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
