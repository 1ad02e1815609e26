/*
 * Opens a folder by passing the clicked item's path to loadDir, as a no-argument function object
 * that can serve directly as a click callback.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * It holds only references to shared screen state and the repository, and forwards all of them
 * untouched.
 */
internal class OpenFolderAction(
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
        // invoke launches nothing itself; it calls loadDir synchronously and gives it the scope,
        // so whether loading runs in the background depends on loadDir.
        loadDir(
            downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState,
            isFolderLoadingState, fileRepository, currentPathState,
            folderSearchQueryState, selectedFolderItemIdsState,
            isFolderSelectionModeState, folderItemsState, file.path
        )
    }
}
