package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.ui.components.FileCard
import com.galtavel.explorer.ui.components.FolderCard
import com.galtavel.explorer.viewmodel.DownloadsUiState
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy grid. Each call draws one cell for items[index], as either a FolderCard
 * or a FileCard, and keeps its click handlers in remembered slots so they survive recomposition.
 */
class FolderBrowserGridItemContent(
    private val items: List<FileItem>,
    private val isHomeModeDelegate: MutableState<Boolean>,
    private val isStorageRootsModeDelegate: MutableState<Boolean>,
    private val downloadsViewModel: DownloadsViewModel,
    private val coroutineScope: CoroutineScope,
    private val currentPathDelegate: MutableState<String>,
    private val folderSearchQueryDelegate: MutableState<String>,
    private val fileRepository: FileRepository,
    private val isThumbnailViewDelegate: MutableState<Boolean>,
    private val onShareViaQr: (FileItem) -> Unit,
    private val isFolderLoadingDelegate: MutableState<Boolean>,
    private val selectedFolderItemIdsDelegate: MutableState<Set<String>>,
    private val isFolderSelectionModeDelegate: MutableState<Boolean>,
    private val folderItemsDelegate: MutableState<List<FileItem>>,
    private val showSendToPeerDialogForFileDelegate: MutableState<FileItem?>,
    private val newFolderNameInputDelegate: MutableState<String>,
    private val showNewFolderDialogDelegate: MutableState<Boolean>,
    private val downloadsUiStateDelegate: State<DownloadsUiState>,
) : kotlin.jvm.functions.Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
        /**
         * The changed argument packs per-parameter state bits: bits 1–3 describe scope and bits
         * 4–6 describe index. The result, dirty, decides whether the whole cell can be skipped.
         */
        override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
            sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
            var dirty = changed
            // A 2 in the scope slot means unchanged and a 4 means changed; for index, 16 means
            // unchanged and 32 means changed.
            if ((changed and 6) == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
            if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
            // Skipping needs the bits under 0x93 to equal 146, that is 128 + 16 + 2. For example,
            // scope unchanged (2) plus index unchanged (16) plus bit 128 already set in changed
            // gives 146, and then nothing is recomposed.
            if ((dirty and 0x93) == 146 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    // This must stay paired with traceEventEnd below. Both calls check
                    // isTraceInProgress, so a trace start is never left open.
                    traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
                }

                // The index must be within items. This list was captured at construction, so its
                // size has to match the item count given to the grid.
                val file = items[index]
                // changed1 keeps only bits 1–3. As a result, (changed1 and 0x70) below is always
                // 0, 0 xor 0x30 is 48 > 32, and every file key falls through to
                // composer.changed(file).
                val changed1 = 0xe and dirty
                // Groups must open and close in the same order on every pass, because remembered
                // values are read back by position. Adding or reordering a remember group shifts
                // every later slot.
                composer.startReplaceGroup(-437624299)
                // Folders and files use different group keys. When an index switches between a
                // folder and a file, the other branch's remembered actions are discarded instead
                // of being read as the wrong type.
                if (file.isDirectory) {
                    composer.startReplaceGroup(-437643768)

                    composer.startReplaceGroup(-1122493182)
                    // This uses `or`, not `||`, so every changed() call runs on every pass. Each
                    // call consumes and updates its own slot, and short-circuiting would misalign
                    // them.
                    val invalidOpen = composer.changed(isHomeModeDelegate) or
                        composer.changed(isStorageRootsModeDelegate) or
                        composer.changedInstance(downloadsViewModel) or
                        composer.changedInstance(coroutineScope) or
                        composer.changed(currentPathDelegate) or
                        composer.changed(folderSearchQueryDelegate) or
                        composer.changedInstance(fileRepository) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedOpen = composer.rememberedValue()
                    // Composer.Empty marks the first composition of this slot, so a new action is
                    // built then even when no key changed.
                    val onOpen = (if (!invalidOpen && rememberedOpen !== Composer.Empty) {
                        rememberedOpen
                    } else {
                        // isFolderLoadingDelegate, selectedFolderItemIdsDelegate,
                        // isFolderSelectionModeDelegate and folderItemsDelegate are captured here
                        // but are not keys. If different instances are passed in later, the stored
                        // action still uses the old ones.
                        FolderOpenAction(file, downloadsViewModel, coroutineScope, isHomeModeDelegate, isStorageRootsModeDelegate, isFolderLoadingDelegate, fileRepository, currentPathDelegate, folderSearchQueryDelegate, selectedFolderItemIdsDelegate, isFolderSelectionModeDelegate, folderItemsDelegate)
                            .also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122491102)
                    val invalidLongPress = composer.changed(isHomeModeDelegate) or
                        composer.changed(isStorageRootsModeDelegate) or
                        composer.changedInstance(downloadsViewModel) or
                        composer.changedInstance(coroutineScope) or
                        composer.changed(currentPathDelegate) or
                        composer.changed(folderSearchQueryDelegate) or
                        composer.changedInstance(fileRepository) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedLongPress = composer.rememberedValue()
                    val onLongPress = (if (!invalidLongPress && rememberedLongPress !== Composer.Empty) {
                        rememberedLongPress
                    } else {
                        FolderLongPressAction(file, downloadsViewModel, coroutineScope, isHomeModeDelegate, isStorageRootsModeDelegate, isFolderLoadingDelegate, fileRepository, currentPathDelegate, folderSearchQueryDelegate, selectedFolderItemIdsDelegate, isFolderSelectionModeDelegate, folderItemsDelegate)
                            .also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122488941)
                    val invalidShare = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedShare = composer.rememberedValue()
                    val onShare = (if (!invalidShare && rememberedShare !== Composer.Empty) {
                        rememberedShare
                    } else {
                        FolderShareAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122486233)
                    val invalidSelectToggle = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedSelectToggle = composer.rememberedValue()
                    val onSelectToggle = (if (!invalidSelectToggle && rememberedSelectToggle !== Composer.Empty) {
                        rememberedSelectToggle
                    } else {
                        FolderSelectToggleAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as (Boolean) -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122482798)
                    // The only key is file. If a different showSendToPeerDialogForFileDelegate is
                    // passed, the remembered action keeps writing to the first one.
                    val invalidSendToPeer = ((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) ||
                        (changed1 and 0x30) == 32
                    val rememberedSendToPeer = composer.rememberedValue()
                    val onSendToPeer = (if (!invalidSendToPeer && rememberedSendToPeer !== Composer.Empty) {
                        rememberedSendToPeer
                    } else {
                        FolderSendToPeerAction(file, showSendToPeerDialogForFileDelegate).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    // Remembered once, without keys
                    composer.startReplaceGroup(-1122479820)
                    // With no keys, the action stays bound to the newFolderNameInputDelegate and
                    // showNewFolderDialogDelegate seen on first composition for as long as this
                    // cell stays composed.
                    val rememberedCreateFolder = composer.rememberedValue()
                    val onCreateFolder = (if (rememberedCreateFolder === Composer.Empty) {
                        NewFolderDialogAction(newFolderNameInputDelegate, showNewFolderDialogDelegate).also { composer.updateRememberedValue(it) }
                    } else {
                        rememberedCreateFolder
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    // Reading downloadsUiStateDelegate.value during composition makes this cell
                    // recompose whenever that state changes. Folders and files share the same
                    // selectedFileIds set and are matched by file.id.
                    val selectionMode = downloadsUiStateDelegate.value.isSelectionMode
                    val isSelected = downloadsUiStateDelegate.value.selectedFileIds.contains(file.id)

                    composer.startReplaceGroup(-1122467137)
                    val invalidDelete = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedDelete = composer.rememberedValue()
                    val onDelete = (if (!invalidDelete && rememberedDelete !== Composer.Empty) {
                        rememberedDelete
                    } else {
                        FolderDeleteAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122462030)
                    // This is keyed on the delegate alone. Flipping its value does not rebuild the
                    // action, because the action holds the delegate, not the current Boolean.
                    val invalidThumbnail = composer.changed(isThumbnailViewDelegate)
                    val rememberedThumbnail = composer.rememberedValue()
                    val onToggleThumbnailView = (if (!invalidThumbnail && rememberedThumbnail !== Composer.Empty) {
                        rememberedThumbnail
                    } else {
                        FolderThumbnailToggleAction(isThumbnailViewDelegate).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    // changed1 is at most 0xe, so (changed1 shr 3) is 0 or 1, and masking with 0xe
                    // leaves 0. FolderCard therefore always receives 0x180000 as its first flag
                    // word.
                    FolderCard(file, onOpen, onLongPress, onShare, onSelectToggle, onSendToPeer, onCreateFolder, selectionMode, isSelected, onDelete, true, onToggleThumbnailView, null, composer, 0x180000 or (0xe and (changed1 shr 3)), 6, 4096)
                    composer.endReplaceGroup()
                } else {
                    // The file branch has its own set of remember groups. Their count and order
                    // must stay fixed on every pass, for the same reason as in the folder branch.
                    composer.startReplaceGroup(-436446114)

                    composer.startReplaceGroup(-1122454767)
                    val invalidOpen = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedOpen = composer.rememberedValue()
                    val onOpen = (if (!invalidOpen && rememberedOpen !== Composer.Empty) {
                        rememberedOpen
                    } else {
                        FileOpenAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122452014)
                    val invalidSendToPeer = ((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) ||
                        (changed1 and 0x30) == 32
                    val rememberedSendToPeer = composer.rememberedValue()
                    val onSendToPeer = (if (!invalidSendToPeer && rememberedSendToPeer !== Composer.Empty) {
                        rememberedSendToPeer
                    } else {
                        FileSendToPeerAction(file, showSendToPeerDialogForFileDelegate).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122449357)
                    val invalidShare = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedShare = composer.rememberedValue()
                    val onShare = (if (!invalidShare && rememberedShare !== Composer.Empty) {
                        rememberedShare
                    } else {
                        FileShareAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122446558)
                    val invalidShareViaQr = composer.changed(onShareViaQr) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedShareViaQr = composer.rememberedValue()
                    val onShareViaQrClick = (if (!invalidShareViaQr && rememberedShareViaQr !== Composer.Empty) {
                        rememberedShareViaQr
                    } else {
                        FileShareViaQrAction(onShareViaQr, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122444206)
                    val invalidRename = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedRename = composer.rememberedValue()
                    val onRename = (if (!invalidRename && rememberedRename !== Composer.Empty) {
                        rememberedRename
                    } else {
                        FileRenameAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    val selectionMode = downloadsUiStateDelegate.value.isSelectionMode
                    val isSelected = downloadsUiStateDelegate.value.selectedFileIds.contains(file.id)

                    composer.startReplaceGroup(-1122435553)
                    val invalidSelect = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedSelect = composer.rememberedValue()
                    val onSelect = (if (!invalidSelect && rememberedSelect !== Composer.Empty) {
                        rememberedSelect
                    } else {
                        FileSelectAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122432473)
                    val invalidMenu = composer.changedInstance(downloadsViewModel) or
                        (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(file) || (changed1 and 0x30) == 32)
                    val rememberedMenu = composer.rememberedValue()
                    val onMenuClick = (if (!invalidMenu && rememberedMenu !== Composer.Empty) {
                        rememberedMenu
                    } else {
                        FileMenuAction(downloadsViewModel, file).also { composer.updateRememberedValue(it) }
                    }) as (Boolean) -> Unit
                    composer.endReplaceGroup()

                    // Remembered once, without keys
                    composer.startReplaceGroup(-1122428844)
                    val rememberedCreateFolder = composer.rememberedValue()
                    val onCreateFolder = (if (rememberedCreateFolder === Composer.Empty) {
                        ShowNewFolderDialogAction(newFolderNameInputDelegate, showNewFolderDialogDelegate).also { composer.updateRememberedValue(it) }
                    } else {
                        rememberedCreateFolder
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1122420110)
                    val invalidThumbnail = composer.changed(isThumbnailViewDelegate)
                    val rememberedThumbnail = composer.rememberedValue()
                    val onToggleThumbnailView = (if (!invalidThumbnail && rememberedThumbnail !== Composer.Empty) {
                        rememberedThumbnail
                    } else {
                        FileThumbnailToggleAction(isThumbnailViewDelegate).also { composer.updateRememberedValue(it) }
                    }) as () -> Unit
                    composer.endReplaceGroup()

                    // By the same arithmetic as for FolderCard, the first flag word passed here is
                    // always 0.
                    FileCard(file, onOpen, onSendToPeer, onShare, onShareViaQrClick, onRename, selectionMode, isSelected, onSelect, onMenuClick, onCreateFolder, true, onToggleThumbnailView, null, composer, 0xe and (changed1 shr 3), 54, 8192)
                    composer.endReplaceGroup()
                }
                // This closes the outer replace group opened before the folder/file split. Both
                // branches close their inner group first, so the nesting stays balanced.
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
