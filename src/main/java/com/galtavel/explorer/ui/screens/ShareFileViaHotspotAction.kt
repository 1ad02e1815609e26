/*
 * Starts a hotspot share of a captured file through the sync view model and only then calls
 * onNavigateToSync, so navigation follows the share request.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.SyncViewModel

class ShareFileViaHotspotAction(
    private val syncViewModel: SyncViewModel,
    private val file: FileItem,
    private val onNavigateToSync: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        syncViewModel.shareFileViaHotspot(file)
        onNavigateToSync()
    }
}
