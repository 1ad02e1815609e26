/*
 * Renames one file item to a name the caller supplies, then reloads the current directory listing.
 * Because it is a (String) -> Unit, it can serve as a dialog's confirm callback that hands over
 * the typed name.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RenameFolderHandler(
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
) : (String) -> Unit {
    override fun invoke(newName: String) {
        scope.launch {
            // The rename runs before the reload in the same coroutine, so the refreshed list
            // reflects the new name. If renameFile throws, the reload never runs.
            fileRepository.renameFile(file.path, newName)
            // currentPathState.value is read at this point, not when invoke was called, so the
            // listing reloaded is whichever path is current after the rename.
            loadDir(downloadsViewModel, scope, isHomeModeState, isStorageRootsModeState, isFolderLoadingState, fileRepository, currentPathState, folderSearchQueryState, selectedFolderItemIdsState, isFolderSelectionModeState, folderItemsState, currentPathState.value)
        }
    }
}
