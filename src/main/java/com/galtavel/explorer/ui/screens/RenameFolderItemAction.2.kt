package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike RenameFolderHandler, newName is fixed when this is built, and invoke suspends, so callers
 * must already be in a coroutine.
 */
internal class RenameFolderItemAction(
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
    suspend operator fun invoke() {
        fileRepository.renameFile(file.path, newName)
        // Runs only after renameFile returns, and reads the current path at that point.
        loadDir(downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState, isFolderLoadingState, fileRepository, currentPathState, folderSearchQueryState, selectedFolderItemIdsState, isFolderSelectionModeState, folderItemsState, currentPathState.value)
    }
}
