/*
 * Turns one file item into a no-argument callback that, when run, calls loadDir with the item's
 * path and the screen's shared state holders, view model, scope and repository.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance can go wherever a no-argument callback is expected. The
 * MutableState fields are the screen's own holders, so whatever loadDir writes to them is what the
 * screen reads.
 */
private class LoadFileFolderAction(
    private val file: FileItem,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val isHomeMode: MutableState<Boolean>,
    private val isStorageRootsMode: MutableState<Boolean>,
    private val isFolderLoading: MutableState<Boolean>,
    private val fileRepository: FileRepository,
    private val currentPath: MutableState<String>,
    private val folderSearchQuery: MutableState<String>,
    private val selectedFolderItemIds: MutableState<Set<String>>,
    private val isFolderSelectionMode: MutableState<Boolean>,
    private val folderItems: MutableState<List<FileItem>>,
) : () -> Unit {
    /**
     * Each call passes the state holders themselves rather than their current values, so loadDir
     * sees the state as it is at call time.
     */
    override fun invoke() {
        // Arguments are positional and must follow loadDir's parameter order, with file.path last.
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
            file.path,
        )
    }
}
