/*
 * Deletes one file item, then reloads the current directory listing. As a no-argument function it
 * can be passed straight in as a click callback, and every piece of screen state it needs arrives
 * as a shared MutableState holder.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFolderItemAction(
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
    private val folderItemsState: MutableState<List<FileItem>>,
) : () -> Unit {
    override fun invoke() {
        // Deletion and reload run in order inside one coroutine, so the reload happens only after
        // deleteFile returns. If deleteFile throws, the reload is skipped.
        scope.launch {
            fileRepository.deleteFile(file.path)
            // The path is read here, after the delete, not when invoke was called.
            loadDir(downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState, isFolderLoadingState, fileRepository, currentPathState, folderSearchQueryState, selectedFolderItemIdsState, isFolderSelectionModeState, folderItemsState, currentPathState.value)
        }
    }
}
