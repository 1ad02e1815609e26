/*
 * Picks the address other devices should open and shows it in a half-transparent tertiary card,
 * passing the card body to SyncShareCardContent. The address is resolved in two passes over the
 * current SyncUiState: first by source priority, then by rejecting loopback hosts, with
 * DEFAULT_HOTSPOT_URL as the fallback for both.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

/**
 * Used both when neither state URL is usable and when the chosen URL points at loopback.
 */
internal const val DEFAULT_HOTSPOT_URL = "http://192.168.43.1:8922/"

@Composable
internal fun LazyItemScope.SyncShareCardItem(
    uiState: State<SyncUiState>,
    hasHotspotClient: Boolean,
    syncViewModel: SyncViewModel,
    hotspotStep: MutableState<Int>,
    clipboardManager: ClipboardManager,
) {
    // Priority is the hotspot share URL only while a hotspot file is active and that URL is
    // non-empty, then the web drop URL, then the default; an active file with an empty share URL
    // still falls through to webDropUrl.
    val rawShareUrl =
        if (uiState.value.activeHotspotFile != null && uiState.value.hotspotShareUrl.length > 0) {
            uiState.value.hotspotShareUrl
        } else if (uiState.value.webDropUrl.length > 0) {
            uiState.value.webDropUrl
        } else {
            DEFAULT_HOTSPOT_URL
        }
    // Loopback addresses are unreachable from other devices, so fall back to the hotspot gateway.
    val shareUrl =
        if (!rawShareUrl.contains("127.0.0.1") && !rawShareUrl.contains("localhost")) {
            rawShareUrl
        } else {
            DEFAULT_HOTSPOT_URL
        }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f),
            ),
    ) {
        HotspotCardContent(
            hasHotspotClient,
            syncViewModel,
            uiState,
            hotspotStep,
            shareUrl,
            clipboardManager,
        )
    }
}
