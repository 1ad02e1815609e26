/*
 * Deletes one list item and then reloads a folder listing, packaged as a no-argument function
 * object so it can be handed to the UI as a click callback. Both steps run in a single coroutine
 * launched on the supplied scope, and every piece of screen state is passed straight through to
 * loadDir.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class itself holds no state of its own; it only keeps references to shared state holders for
 * loadDir.
 */
private class DeleteAndReloadFolderAction(
    private val scope: CoroutineScope,
    private val fileRepository: FileRepository,
    private val file: FileItem,
    private val currentPathState: MutableState<String>,
    private val downloadsViewModel: DownloadsViewModel,
    private val isHomeModeState: MutableState<Boolean>,
    private val isStorageRootsModeState: MutableState<Boolean>,
    private val isFolderLoadingState: MutableState<Boolean>,
    private val folderSearchQueryState: MutableState<String>,
    private val selectedFolderItemIdsState: MutableState<Set<String>>,
    private val isFolderSelectionModeState: MutableState<Boolean>,
    private val folderItemsState: MutableState<List<FileItem>>
) : () -> Unit {
    override fun invoke() {
        // Work starts on the given scope, so invoke returns before the delete finishes.
        scope.launch {
            fileRepository.deleteFile(file.path)
            // This runs only after deleteFile returns, and it reads currentPathState at that
            // moment rather than the item's own path.
            loadDir(
                downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState,
                isFolderLoadingState, fileRepository, currentPathState,
                folderSearchQueryState, selectedFolderItemIdsState,
                isFolderSelectionModeState, folderItemsState,
                currentPathState.value
            )
        }
    }
}
