/*
 * Wraps file deletion in function objects that UI callbacks can hold. DeleteFileAction hands the
 * file to the downloads view model. The other two actions delete through the repository and then
 * call loadDir for the folder currently shown. The reload actions pass the screen's MutableState
 * holders to loadDir unchanged, so the listing, loading flag, search query and selection state
 * updated are those of the screen that built the action. Deletion and reload run one after the
 * other in the same coroutine, so loadDir only starts once deleteFile has returned.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Captures one file at construction and forwards it to the view model's deleteFile on every call,
 * so the same instance can be invoked repeatedly for that file.
 */
class DeleteFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.deleteFile(file)
    }
}

/** Usuwa plik i odświeża bieżący folder. */
internal class DeleteFileAndReloadBlock(
    private val fileRepository: FileRepository,
    private val file: FileItem,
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
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs in the caller's coroutine instead of launching its own, so the caller decides where and
     * when the delete and reload happen; loadDir still receives the scope captured at
     * construction.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        fileRepository.deleteFile(file.path)
        // currentPath.value is read only after deleteFile returns, so if the path changed in the
        // meantime, the folder reloaded is the one shown at that moment rather than the one
        // current when the action was created.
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

/**
 * Does the same delete-then-reload work as DeleteFileAndReloadBlock, but as a plain () -> Unit
 * callback: invoke returns at once and the work runs in a coroutine launched on scope.
 */
internal class DeleteFileAndReloadAction(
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
) : () -> Unit {
    override fun invoke() {
        // Both steps share one launched coroutine and run in order, so if deleteFile throws,
        // loadDir is never reached and the listing is left as it was.
        scope.launch {
            fileRepository.deleteFile(file.path)
            // Reload the current folder so the listing reflects the deletion.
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
}
