/*
 * Reloads a listing by calling loadDir with the stored item's path, as a no-argument callback for
 * the UI.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * It uses file.path as the target, unlike DeleteAndReloadFolderAction, which reads
 * currentPathState.value after deleting.
 */
internal class ReloadFolderAction(
    private val file: FileItem,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val isHomeModeState: MutableState<Boolean>,
    private val isStorageRootsModeState: MutableState<Boolean>,
    private val isFolderLoadingState: MutableState<Boolean>,
    private val fileRepository: FileRepository,
    private val currentPathState: MutableState<String>,
    private val folderSearchQueryState: MutableState<String>,
    private val selectedFolderItemIdsState: MutableState<Set<String>>,
    private val isFolderSelectionModeState: MutableState<Boolean>,
    private val folderItemsState: MutableState<List<FileItem>>
) : () -> Unit {
    override fun invoke() {
        // The call happens directly on the invoking thread, so any background work depends on
        // loadDir and the scope passed in.
        loadDir(
            downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState,
            isFolderLoadingState, fileRepository, currentPathState,
            folderSearchQueryState, selectedFolderItemIdsState,
            isFolderSelectionModeState, folderItemsState, file.path
        )
    }
}
