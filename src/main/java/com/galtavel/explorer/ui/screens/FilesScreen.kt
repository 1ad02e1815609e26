/*
 * Shows the Files tab by wrapping FolderBrowserScreen and sending its send and share actions to
 * the sync screen.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel

/**
 * Each file action hands the file to syncViewModel before calling onNavigateToSync, so the sync
 * screen opens with that file already set; group navigation reuses the same callback.
 */
@Composable
fun FilesScreen(
    downloadsViewModel: DownloadsViewModel,
    syncViewModel: SyncViewModel,
    fileRepository: FileRepository,
    quickJumpViewModel: QuickJumpViewModel,
    onNavigateToSync: () -> Unit,
    modifier: Modifier = Modifier
) {
    // fillMaxSize is chained onto the caller's modifier, so the browser always fills its space.
    FolderBrowserScreen(
        fileRepository = fileRepository,
        downloadsViewModel = downloadsViewModel,
        quickJumpViewModel = quickJumpViewModel,
        onSendFile = { file: FileItem ->
            syncViewModel.setFileToSend(file)
            onNavigateToSync()
        },
        onShareFile = { file: FileItem ->
            syncViewModel.shareFileViaHotspot(file)
            onNavigateToSync()
        },
        syncViewModel = syncViewModel,
        onNavigateToGroups = onNavigateToSync,
        modifier = modifier.fillMaxSize()
    )
}
