/*
 * Builds the root screen. Repositories are created once and wrapped in view models, which are
 * handed to the bottom bar and the tab content inside a dark Material theme. Sync state is
 * collected as Compose state. A newly received file triggers a downloads refresh, and a pending
 * incoming request shows a transfer dialog.
 */
package com.galtavel.explorer.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformQuickJumpRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.repository.NotesRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.NotesViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel

@Composable
fun App() {
    // `remember` keeps one instance across recompositions, and the sync, notes and quick-jump
    // repositories all receive this same object.
    val fileRepository = remember { createPlatformFileRepository() }
    val syncRepository = remember { createPlatformSyncRepository(fileRepository) }
    val notesRepository = remember { NotesRepository(fileRepository) }
    val quickJumpRepository = remember { createPlatformQuickJumpRepository(fileRepository) }
    val downloadsViewModel = remember { DownloadsViewModel(fileRepository) }
    val syncViewModel = remember { SyncViewModel(syncRepository) }
    val notesViewModel = remember { NotesViewModel(notesRepository) }
    val quickJumpViewModel = remember { QuickJumpViewModel(quickJumpRepository) }
    
    // Observe Sync State
    val syncUiStateHolder = syncViewModel.uiState.collectAsState()
    // The raw `State` holder goes to `AppContent` so it can read updates itself, while this
    // delegated value drives the effect and dialog below.
    val syncUiState by syncUiStateHolder
    
    // Navigation state
    val selectedTab = remember { mutableStateOf(NavigationTab.FILES) }
    // Starts as true and is remembered across requests. Its value is not reset when a dialog
    // closes, so the last choice carries over to the next request.
    val trustIncomingDevice = remember { mutableStateOf(true) }
    
    // Auto-refresh downloads when a file is received
    LaunchedEffect(syncUiState.lastReceivedFile) {
        // The effect restarts whenever `lastReceivedFile` changes. The null check skips refreshing
        // when no file has been received or the value is cleared.
        if (syncUiState.lastReceivedFile != null) {
            downloadsViewModel.refresh()
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF64B5F6),
            secondary = Color(0xFF81C784),
            tertiary = Color(0xFFFFB74D),
            background = Color(0xFF121212),
            surface = Color(0xFF1E1E1E),
            surfaceVariant = Color(0xFF2C2C2C),
            onPrimary = Color(0xFF003258),
            onBackground = Color(0xFFE0E0E0),
            onSurface = Color(0xFFE0E0E0)
        )
    ) {
        // The bar and content share the same `selectedTab` state, so a tab picked in the bar
        // switches the content. Each helper returns a composable lambda that is called at once,
        // with the content receiving the scaffold padding.
        Scaffold(
            bottomBar = { AppNavBarContent(downloadsViewModel, notesViewModel, selectedTab)() }
        ) { innerPadding ->
            AppContent(notesViewModel, syncViewModel, fileRepository, selectedTab, downloadsViewModel, quickJumpViewModel, syncUiStateHolder)(innerPadding)
        }

        // Incoming Transfer Dialog
        val incomingRequest = syncUiState.incomingRequest
        // Shown only while a request is pending. Tapping outside or pressing back declines the
        // transfer through `onDismissRequest`.
        if (incomingRequest != null) {
            AlertDialog(
                onDismissRequest = { syncViewModel.declineIncomingTransfer() },
                title = { AppDialogTitle() },
                text = { AppIncomingText(incomingRequest, trustIncomingDevice.value, { trustIncomingDevice.value = it }) },
                confirmButton = { AcceptTransferButton(syncViewModel, trustIncomingDevice)() },
                dismissButton = { AppDismissButton(syncViewModel) }
            )
        }
    }
}
