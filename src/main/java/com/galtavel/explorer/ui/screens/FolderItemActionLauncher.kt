/*
 * Wraps a delete-and-reload of one folder item as a plain no-argument callback that UI code can
 * hold and call. The launcher keeps the coroutine scope, the repository, the item and the screen's
 * shared MutableState holders. On each invoke it hands them all to DeleteFileAndReloadBlock, which
 * runs as a coroutine in that scope. The block receives the same state holder objects, so whatever
 * it writes into them is what the screen reads.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance go wherever a click lambda is expected. The same scope
 * is given both to launch and to the block.
 */
internal class FolderItemActionLauncher(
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
) : () -> Unit {
    override fun invoke() {
        // DeleteFileAndReloadBlock is built when the click happens and runs as a new coroutine in scope.
        // Each click starts its own job, so two quick clicks run the action twice.
        scope.launch(
            block = DeleteFileAndReloadBlock(
                fileRepository = fileRepository,
                file = file,
                currentPath = currentPath,
                downloadsViewModel = downloadsViewModel,
                scope = scope,
                isHomeMode = isHomeMode,
                isStorageRootsMode = isStorageRootsMode,
                isFolderLoading = isFolderLoading,
                folderSearchQuery = folderSearchQuery,
                selectedFolderItemIds = selectedFolderItemIds,
                isFolderSelectionMode = isFolderSelectionMode,
                folderItems = folderItems
            )
        )
    }
}
