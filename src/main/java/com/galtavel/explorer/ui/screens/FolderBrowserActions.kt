/*
 * Drives the folder browser's navigation, selection, search and batch moves through MutableState
 * holders that the caller owns and passes in. loadDir fills the folder listing from FileRepository
 * inside a coroutine. navigateUp and onDestinationPicked reuse loadDir, and navigateUp falls back
 * to loadStorageRoots. The home flag decides whether search and moves go to DownloadsViewModel or
 * to the local folder state. goHome sets that flag back on and refreshes both view models. The
 * last three functions only read or write a single state value.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncUiState
import java.io.File
import kotlinx.coroutines.launch

/**
 * Leaves home and storage-roots modes and shows the spinner synchronously. The path, search query
 * and selection are reset only once the coroutine runs. The listing is replaced only after
 * getDirectoryContents returns. The coroutine is started in the caller's scope, so it lives only
 * as long as that scope.
 */
internal fun loadDir(
    downloadsViewModel: DownloadsViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    isHomeMode: MutableState<Boolean>,
    isStorageRootsMode: MutableState<Boolean>,
    isFolderLoading: MutableState<Boolean>,
    fileRepository: FileRepository,
    currentPath: MutableState<String>,
    folderSearchQuery: MutableState<String>,
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    folderItems: MutableState<List<FileItem>>,
    path: String
) {
    isHomeMode.value = false
    isStorageRootsMode.value = false
    downloadsViewModel.exitSelectionMode()
    isFolderLoading.value = true

    scope.launch {
        currentPath.value = path
        folderSearchQuery.value = ""
        selectedFolderItemIds.value = emptySet()
        isFolderSelectionMode.value = false
        val items = fileRepository.getDirectoryContents(path)

        // Directories sort before files because true ranks above false when descending. Names then
        // sort case-insensitively from A to Z, so dirs "c" and "A" plus file "b.txt" come out as A,
        // c, b.txt.
        folderItems.value = items.sortedWith(compareByDescending<FileItem> { it.isDirectory }.thenBy { it.name.lowercase() })
        // The loading flag clears only here, after the sorted list is stored, so the spinner
        // covers the whole fetch.
        isFolderLoading.value = false
    }
}

/**
 * Both the home view and the storage-roots view step up to the storage roots. Any other folder
 * steps to its parent when that parent can be read and listed. Otherwise it also goes to the
 * storage roots.
 */
internal fun navigateUp(
    fileRepository: FileRepository,
    downloadsViewModel: DownloadsViewModel,
    isHomeMode: MutableState<Boolean>,
    isStorageRootsMode: MutableState<Boolean>,
    folderItems: MutableState<List<FileItem>>,
    isFolderLoading: MutableState<Boolean>,
    currentPath: MutableState<String>,
    folderSearchQuery: MutableState<String>,
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    if (isHomeMode.value) {
        loadStorageRoots(
            downloadsViewModel,
            fileRepository,
            isHomeMode,
            isStorageRootsMode,
            folderSearchQuery,
            selectedFolderItemIds,
            isFolderSelectionMode,
            folderItems,
            isFolderLoading
        )
        return
    }

    if (isStorageRootsMode.value) {
        loadStorageRoots(
            downloadsViewModel,
            fileRepository,
            isHomeMode,
            isStorageRootsMode,
            folderSearchQuery,
            selectedFolderItemIds,
            isFolderSelectionMode,
            folderItems,
            isFolderLoading
        )
        return
    }

    // For a path such as "/storage/emulated/0/Download" the parent is "/storage/emulated/0". A
    // path with no parent, such as "/", gives null and goes to the storage roots. So does a parent
    // whose canRead is false or whose listFiles returns null.
    val parent = File(currentPath.value).parent
    val parentDir = parent?.let { File(it) }
    if (parent != null && parentDir != null && parentDir.canRead() && parentDir.listFiles() != null) {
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
            parent
        )
    } else {
        loadStorageRoots(
            downloadsViewModel,
            fileRepository,
            isHomeMode,
            isStorageRootsMode,
            folderSearchQuery,
            selectedFolderItemIds,
            isFolderSelectionMode,
            folderItems,
            isFolderLoading
        )
    }
}

/**
 * Clears the folder selection and asks both view models to refresh. The folder listing and
 * currentPath are left untouched.
 */
internal fun goHome(
    downloadsViewModel: DownloadsViewModel,
    quickJumpViewModel: QuickJumpViewModel,
    isHomeMode: MutableState<Boolean>,
    isStorageRootsMode: MutableState<Boolean>,
    isFolderSelectionMode: MutableState<Boolean>,
    selectedFolderItemIds: MutableState<Set<String>>,
) {
    isHomeMode.value = true
    isStorageRootsMode.value = false
    isFolderSelectionMode.value = false
    selectedFolderItemIds.value = emptySet()
    downloadsViewModel.refresh()
    quickJumpViewModel.refresh()
}

/**
 * Works on a copy so the state receives a new Set instance. Selection mode switches on with the
 * first selected id but is never switched off here. For example, toggling "a" on an empty set
 * gives {"a"} with the mode on. Toggling "a" again gives an empty set, and the mode stays on.
 */
internal fun toggleSelectFolderItem(
    selectedFolderItemIds: MutableState<Set<String>>,
    isFolderSelectionMode: MutableState<Boolean>,
    itemId: String
) {
    val currentSelection = selectedFolderItemIds.value.toMutableSet()
    if (currentSelection.contains(itemId)) currentSelection.remove(itemId)
    else currentSelection.add(itemId)
    selectedFolderItemIds.value = currentSelection
    isFolderSelectionMode.value = currentSelection.isNotEmpty() || isFolderSelectionMode.value
}

/**
 * In the home view the query goes to DownloadsViewModel, and the folder query keeps its old text.
 * Elsewhere only the local folder query changes.
 */
internal fun folderSearchQueryChanged(
    isHomeMode: MutableState<Boolean>,
    downloadsViewModel: DownloadsViewModel,
    folderSearchQuery: MutableState<String>,
    query: String
) {
    if (isHomeMode.value) {
        downloadsViewModel.onSearchQueryChanged(query)
    } else {
        folderSearchQuery.value = query
    }
}

/**
 * The dialog flag is cleared before either branch runs. Home mode hands the move to
 * DownloadsViewModel.
 */
internal fun onDestinationPicked(
    destinationPath: String,
    downloadsViewModel: DownloadsViewModel,
    fileRepository: FileRepository,
    scope: kotlinx.coroutines.CoroutineScope,
    showBatchMoveDialog: MutableState<Boolean>,
    isHomeMode: MutableState<Boolean>,
    folderItems: MutableState<List<FileItem>>,
    selectedFolderItemIds: MutableState<Set<String>>,
    currentPath: MutableState<String>,
    isStorageRootsMode: MutableState<Boolean>,
    isFolderLoading: MutableState<Boolean>,
    folderSearchQuery: MutableState<String>,
    isFolderSelectionMode: MutableState<Boolean>
) {
    showBatchMoveDialog.value = false
    if (isHomeMode.value) {
        downloadsViewModel.moveSelectedFiles(destinationPath)
    } else {
        val ids = selectedFolderItemIds.value
        // Ids are matched against the current listing only, so ids missing from it are dropped.
        // Protected items are dropped too, and the move may receive an empty list.
        val paths = folderItems.value.filter { ids.contains(it.id) && !it.isProtected }
            .map { it.path }
        scope.launch {
            // Move the selected entries, then reload the current folder
            fileRepository.moveMultipleFiles(paths, destinationPath)
            // Reloads the same path, and that reload also clears the selection and the search
            // query.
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
                currentPath.value
            )
        }
    }
}

/**
 * Plain read and write wrappers, one state holder each. The IP text is stored exactly as given,
 * with no checks.
 */
internal fun syncStateValue(syncState: androidx.compose.runtime.State<SyncUiState>): SyncUiState =
    syncState.value

internal fun manualIpInputValue(manualIpInput: MutableState<String>): String = manualIpInput.value

internal fun setManualIpInput(manualIpInput: MutableState<String>, value: String) {
    manualIpInput.value = value
}
