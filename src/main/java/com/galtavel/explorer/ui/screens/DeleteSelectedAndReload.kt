/*
 * Deletes the selected folder items that are not protected, one path after another, then reloads
 * the listing at the current path through loadDir. This function does not clear the selection
 * itself; the selection state goes to loadDir as it is.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteSelectedAndReload(
    fileRepository: FileRepository,
    folderItems: MutableState<List<FileItem>>,
    selectedFolderItemIds: MutableState<Set<String>>,
    currentPath: MutableState<String>,
    downloadsViewModel: DownloadsViewModel,
    scope: CoroutineScope,
    isHomeMode: MutableState<Boolean>,
    isStorageRootsMode: MutableState<Boolean>,
    isFolderLoading: MutableState<Boolean>,
    folderSearchQuery: MutableState<String>,
    isFolderSelectionMode: MutableState<Boolean>
) {
    // Protected items are skipped even when selected.
    val toDelete = folderItems.value
        .filter { it.id in selectedFolderItemIds.value && !it.isProtected }
    // The deletions run in order inside this coroutine, so if one throws, later items stay and no
    // reload happens. Example: with {a, b} selected and b protected, only a's path is deleted.
    // Selected ids not found in folderItems are ignored.
    toDelete.forEach { item ->
        fileRepository.deleteFile(item.path)
    }
    // Unlike folder creation, this reload also runs in home mode, and it always uses
    // currentPath.value.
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
