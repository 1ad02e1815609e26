/*
 * Renders one cell of a folder browser grid, choosing a folder card or a file card by whether the
 * item at the given index is a directory. Open, reload, delete and rename handlers are built
 * inside remember from action classes, and each receives the same state holders (path, search
 * query, loading flag, selection set, folder items, home and storage-roots modes). Long click,
 * view toggling and the send and new-folder dialogs write straight to those holders. Selection
 * state is read during composition, so a cell's card reflects the current selection on every
 * recomposition.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.ui.components.FileCard
import com.galtavel.explorer.ui.components.FolderCard
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content of a single cell of the folder browser grid: folders are shown as a [FolderCard],
 * everything else as a [FileCard].
 */
class FolderBrowserGridItem(
    private val items: List<FileItem>,
    private val isHomeModeState: MutableState<Boolean>,
    private val isStorageRootsModeState: MutableState<Boolean>,
    private val downloadsViewModel: DownloadsViewModel,
    private val scope: CoroutineScope,
    private val currentPathState: MutableState<String>,
    private val folderSearchQueryState: MutableState<String>,
    private val fileRepository: FileRepository,
    private val isThumbnailViewState: MutableState<Boolean>,
    private val onShareViaQr: (FileItem) -> Unit,
    private val isFolderLoadingState: MutableState<Boolean>,
    private val selectedFolderItemIdsState: MutableState<Set<String>>,
    private val isFolderSelectionModeState: MutableState<Boolean>,
    private val folderItemsState: MutableState<List<FileItem>>,
    private val showSendToPeerDialogForFileState: MutableState<FileItem?>,
    private val newFolderNameInputState: MutableState<String>,
    private val showNewFolderDialogState: MutableState<Boolean>
) {
    /**
     * Must be called from a grid item's content. The index must lie in 0 until items.size, because
     * it indexes the list given to the constructor, not the current value of folderItemsState.
     */
    @Composable
    fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // An index outside the list makes this throw IndexOutOfBoundsException before anything is
        // drawn.
        val item = items[index]
        val isFolder = item.isDirectory
        if (isFolder) {
            // The keys are state holders, not their values, so changing currentPathState.value
            // does not rebuild the handler. Only a different holder instance or a different item
            // does. Holders passed to the action but absent from the keys, such as
            // isFolderLoadingState, never trigger a rebuild.
            val onClick = androidx.compose.runtime.remember(
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                scope,
                currentPathState,
                folderSearchQueryState,
                fileRepository,
                item
            ) {
                // This block runs only when a key changes, not on each click. The handler that
                // OpenFolderAction builds is what gets cached and passed to FolderCard.
                OpenFolderAction(
                    item,
                    downloadsViewModel,
                    scope,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    fileRepository,
                    currentPathState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // Built from the same arguments and keys as the open handler, but from
            // ReloadFolderAction, so a double click on the card goes through a separate action
            // object.
            val onDoubleClick = androidx.compose.runtime.remember(
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                scope,
                currentPathState,
                folderSearchQueryState,
                fileRepository,
                item
            ) {
                ReloadFolderAction(
                    item,
                    downloadsViewModel,
                    scope,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    fileRepository,
                    currentPathState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // The keys are listed in a different order than for the open handler. remember
            // compares keys by position across recompositions, so only the order within this one
            // call has to stay fixed.
            val onDelete = androidx.compose.runtime.remember(
                scope,
                fileRepository,
                item,
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                currentPathState,
                folderSearchQueryState
            ) {
                DeleteFolderItemAction(
                    scope,
                    fileRepository,
                    item,
                    currentPathState,
                    downloadsViewModel,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // The rename handler for folders uses the same keys and the same arguments, in the
            // same order, as the delete handler above.
            val onRename = androidx.compose.runtime.remember(
                scope,
                fileRepository,
                item,
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                currentPathState,
                folderSearchQueryState
            ) {
                RenameFolderHandler(
                    scope,
                    fileRepository,
                    item,
                    currentPathState,
                    downloadsViewModel,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // Keyed on the item, so a cell that is reused for another item gets a lambda pointing
            // at the new one. It writes to the same holder that the file branch uses for
            // send-to-peer.
            val onSendToPeer = androidx.compose.runtime.remember(item) {
                {
                    showSendToPeerDialogForFileState.value = item
                }
            }
            // This has no keys, so the lambda survives for as long as this composition slot does.
            // The input is cleared before the dialog flag is set, so the dialog opens empty rather
            // than showing the last name typed.
            val onCreateFolder = androidx.compose.runtime.remember {
                {
                    newFolderNameInputState.value = ""
                    showNewFolderDialogState.value = true
                }
            }
            val onLongClick = androidx.compose.runtime.remember(item) {
                {
                    // The set is copied and a new one assigned, so the holder receives a new value
                    // instead of being changed in place. Long-pressing an id that is already
                    // selected, for example "a" in {"a"}, yields an equal set {"a"}.
                    selectedFolderItemIdsState.value =
                        selectedFolderItemIdsState.value.toMutableSet().apply { add(item.id) }
                    isFolderSelectionModeState.value = true
                    // The explicit Unit keeps the lambda's type as () -> Unit.
                    Unit
                }
            }
            // The current value is read at click time, not during composition, so successive
            // clicks alternate between true and false even if nothing recomposes in between.
            val toggleViewMode = androidx.compose.runtime.remember(isThumbnailViewState) {
                { isThumbnailViewState.value = !isThumbnailViewState.value; Unit }
            }

            // isSelectionMode and isSelected are read here, so this cell recomposes when either
            // holder changes. ToggleFolderSelectionAction is not remembered and is rebuilt on each
            // recomposition.
            FolderCard(
                folder = item,
                onClick = onClick,
                onDoubleClick = onDoubleClick,
                onDelete = onDelete,
                onRename = onRename,
                onSendViaQr = onSendToPeer,
                onNewFolder = onCreateFolder,
                isSelectionMode = isFolderSelectionModeState.value,
                isSelected = selectedFolderItemIdsState.value.contains(item.id),
                onLongClick = onLongClick,
                onToggleSelection = ToggleFolderSelectionAction(item, selectedFolderItemIdsState, isFolderSelectionModeState),
                showPerFileActions = true,
                onToggleViewMode = toggleViewMode
            )
        } else {
            // The selection flag is computed once per composition. A later change to the set
            // recomposes the cell and recomputes it.
            val isSelected = selectedFolderItemIdsState.value.contains(item.id)
            // This follows the same pattern as the folder branch. OpenFileInSystemAppAction is built only when
            // fileRepository or item changes, and its result becomes the click handler.
            val onClick = androidx.compose.runtime.remember(fileRepository, item) {
                OpenFileInSystemAppAction(fileRepository, item)
            }
            // This matches the folder branch: it marks this file as the target of the send-to-peer
            // dialog.
            val onSendToPeer = androidx.compose.runtime.remember(item) {
                {
                    showSendToPeerDialogForFileState.value = item
                }
            }
            // Delete for files is keyed on the same holders as folder delete. Changing a holder's
            // value without replacing the holder keeps the cached handler.
            val onDelete = androidx.compose.runtime.remember(
                scope,
                fileRepository,
                item,
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                currentPathState,
                folderSearchQueryState
            ) {
                // Files use DeleteFileAndReloadAction and RenameFileAndReloadAction instead of the
                // folder variants, with the same keys and arguments.
                DeleteFileAndReloadAction(
                    scope,
                    fileRepository,
                    item,
                    currentPathState,
                    downloadsViewModel,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // A rename for a file rebuilds its handler only when the item or one of the listed
            // holders is replaced.
            val onRename = androidx.compose.runtime.remember(
                scope,
                fileRepository,
                item,
                isHomeModeState,
                isStorageRootsModeState,
                downloadsViewModel,
                currentPathState,
                folderSearchQueryState
            ) {
                RenameFileAndReloadAction(
                    scope,
                    fileRepository,
                    item,
                    currentPathState,
                    downloadsViewModel,
                    isHomeModeState,
                    isStorageRootsModeState,
                    isFolderLoadingState,
                    folderSearchQueryState,
                    selectedFolderItemIdsState,
                    isFolderSelectionModeState,
                    folderItemsState
                )
            }
            // Like the folder branch, this clears the name input, then shows the new-folder
            // dialog. It is reachable from a file card as well.
            val onCreateFolder = androidx.compose.runtime.remember {
                {
                    newFolderNameInputState.value = ""
                    showNewFolderDialogState.value = true
                }
            }
            // This adds the file's id to the shared selection set and enters selection mode.
            // Folder and file ids share one set.
            val onLongClick = androidx.compose.runtime.remember(item) {
                {
                    selectedFolderItemIdsState.value =
                        selectedFolderItemIdsState.value.toMutableSet().apply { add(item.id) }
                    isFolderSelectionModeState.value = true
                    Unit
                }
            }

            // The toggle is keyed on the holder, so recompositions reuse the same lambda and a
            // click flips the current value.
            val toggleViewMode = androidx.compose.runtime.remember(isThumbnailViewState) {
                { isThumbnailViewState.value = !isThumbnailViewState.value; Unit }
            }

            // onSendViaQr receives the send-to-peer dialog handler, while onShareViaQr calls the
            // constructor callback with this item. Both onShareViaQr and onOpenOut are plain
            // lambdas that are recreated on each recomposition. onOpenOut passes item.path to
            // fileRepository.shareFile.
            FileCard(
                file = item,
                onClick = onClick,
                onSendViaQr = onSendToPeer,
                onDelete = onDelete,
                onRename = onRename,
                onShareViaQr = {
                    onShareViaQr(item)
                },
                onOpenOut = { fileRepository.shareFile(item.path) },
                isSelectionMode = isFolderSelectionModeState.value,
                isSelected = isSelected,
                onLongClick = onLongClick,
                onToggleSelection = ToggleFolderSelectionAction(item, selectedFolderItemIdsState, isFolderSelectionModeState),
                showPerFileActions = true,
                onNewFolder = onCreateFolder,
                onToggleViewMode = toggleViewMode
            )
        }
    }
}
