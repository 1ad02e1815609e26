/*
 * Creates a folder under targetParentPath through the repository, then refreshes the downloads
 * view model. Outside home mode, it also reloads the listing at the current path through loadDir.
 * Most of the parameters are only passed on to that loadDir call.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun createFolderAndReload(
    fileRepository: FileRepository,
    targetParentPath: String,
    name: String,
    downloadsViewModel: DownloadsViewModel,
    isHomeMode: MutableState<Boolean>,
    currentPath: MutableState<String>,
    scope: CoroutineScope,
    isStorageRootsMode: MutableState<Boolean>,
    isFolderLoading: MutableState<Boolean>,
    folderSearchQuery: MutableState<String>,
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    folderItems: MutableState<List<FileItem>>
) {
    // The folder is created before either refresh, so both see it. If this call throws, the
    // function exits and nothing is refreshed or reloaded.
    fileRepository.createFolder(targetParentPath, name)
    // This refresh runs in every mode, before the home-mode check.
    downloadsViewModel.refresh()
    // The home view is refreshed through the view model; only a folder listing needs reloading.
    if (!isHomeMode.value) {
        // This reloads currentPath.value, not targetParentPath. A folder created in some other
        // parent leaves the currently shown listing in place.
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
}
