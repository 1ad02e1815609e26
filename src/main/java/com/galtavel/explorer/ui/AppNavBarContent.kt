/*
 * Draws a three-item bottom navigation bar whose highlighted item follows a shared MutableState of
 * NavigationTab. Tapping an item writes that tab into the state, and the Files and Notes items
 * also ask their view model to reload.
 */
package com.galtavel.explorer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.NotesViewModel

// ── Bottom nav content lambda ─────────────────────────────────────────────────
internal class AppNavBarContent(
    private val downloadsViewModel: DownloadsViewModel,
    private val notesViewModel: NotesViewModel,
    private val selectedTab: MutableState<NavigationTab>
) {
    /**
     * Being an operator invoke, an instance can be called like a composable lambda, e.g.
     * navBarContent().
     */
    @Composable
    operator fun invoke() {
        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
            // Each selected flag reads selectedTab.value during composition, so any write to the
            // state recomposes the bar with the new highlight.
            NavigationBarItem(
                selected = selectedTab.value == NavigationTab.FILES,
                onClick = { selectedTab.value = NavigationTab.FILES; downloadsViewModel.refresh() },
                icon = { Icon(Icons.Default.Folder, "Files") },
                label = { Text("Files") }
            )
            NavigationBarItem(
                selected = selectedTab.value == NavigationTab.NOTES,
                onClick = { selectedTab.value = NavigationTab.NOTES; notesViewModel.loadNotes() },
                icon = { Icon(Icons.Default.Note, "Notes") },
                label = { Text("Notes") }
            )
            // Sync only switches the tab; no view model is called, so nothing reloads here.
            NavigationBarItem(
                selected = selectedTab.value == NavigationTab.SYNC,
                onClick = { selectedTab.value = NavigationTab.SYNC },
                icon = { Icon(Icons.Default.Sync, "Sync") },
                label = { Text("Sync") }
            )
        }
    }
}
