/*
 * Builds the main screen body, switching among the files, notes and sync screens by the shared
 * selected tab. The caller owns the tab state, so when the Files and Notes screens write to it
 * from their sync callbacks, this content recomposes onto the Sync screen. On the Files tab, a
 * card above the file list shows any transfer progress from the sync UI state, tinted by whether
 * it failed. View models, the repository and the sync state are only passed down to the screens.
 */
package com.galtavel.explorer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.ui.screens.FilesScreen
import com.galtavel.explorer.ui.screens.NotesScreen
import com.galtavel.explorer.ui.screens.SyncScreen
import com.galtavel.explorer.ui.screens.SyncTransferItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.NotesViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

/**
 * Holds no state of its own, and every change flows through the passed selectedTab and syncUiState
 * holders.
 */
internal class AppContent(
    private val notesViewModel: NotesViewModel,
    private val syncViewModel: SyncViewModel,
    private val fileRepository: FileRepository,
    private val selectedTab: MutableState<NavigationTab>,
    private val downloadsViewModel: DownloadsViewModel,
    private val quickJumpViewModel: QuickJumpViewModel,
    private val syncUiState: State<SyncUiState>
) {
    /**
     * The insets are applied before the background, so the background fills only the padded area.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading selectedTab.value here subscribes this composable, so any tab write swaps
            // the branch shown.
            when (selectedTab.value) {
                NavigationTab.FILES -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Null means there is no transfer to show, and the card is left out
                        // entirely.
                        val tp = syncUiState.value.transferProgress
                        if (tp != null) {
                            // An errored transfer uses errorContainer, and anything else uses
                            // secondaryContainer.
                            val cardColor = if (tp.isError) MaterialTheme.colorScheme.errorContainer
                                            else MaterialTheme.colorScheme.secondaryContainer
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = cardColor)
                            ) {
                                SyncTransferItem(progress = tp, syncViewModel = syncViewModel)
                            }
                        }
                        FilesScreen(
                            downloadsViewModel = downloadsViewModel,
                            syncViewModel = syncViewModel,
                            fileRepository = fileRepository,
                            quickJumpViewModel = quickJumpViewModel,
                            onNavigateToSync = {
                                selectedTab.value = NavigationTab.SYNC
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                NavigationTab.NOTES -> NotesScreen(
                    viewModel = notesViewModel,
                    syncViewModel = syncViewModel,
                    onOpenSyncSettings = {
                        selectedTab.value = NavigationTab.SYNC
                    }
                )

                // Only the Files and Notes branches can switch tabs from inside, and the Sync
                // screen gets no tab callback.
                NavigationTab.SYNC -> SyncScreen(
                    viewModel = syncViewModel,
                    repository = fileRepository
                )
            }
        }
    }
}
