/*
 * Renders the optional Web Drop section of a card: a header row with an icon, a title, a subtitle
 * and a toggle button, and, when expanded, a QR code with its URL as text below. The caller owns
 * the expanded flag in a MutableState, and opening the section asks SyncViewModel to refresh the
 * Web Drop URL. The QR content is picked from the SyncUiState snapshot read during composition.
 * Because that snapshot is read through a State, the QR redraws when the view model publishes new
 * URL fields.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.ui.components.QrCodeView
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

/**
 * Both the expanded flag and the UI state come from the caller, so whatever holder it passes
 * decides how long the open or closed choice lasts.
 */
@Composable
internal fun ColumnScope.WebDropCardContent(
    syncViewModel: SyncViewModel,
    isWebDropExpanded: MutableState<Boolean>,
    syncUiState: State<SyncUiState>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.QrCode2,
                    contentDescription = "Web Drop",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.secondary
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 36dp icon, the 12dp
            // spacer and the button, so a long subtitle wraps instead of pushing the toggle off
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Browser Web Drop (Optional)",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "For sending/receiving via Safari/Chrome without app installed",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // The flag is flipped before it is checked, so the refresh runs only on opening. For
            // example, false becomes true and triggers a refresh, while true becomes false and
            // does not.
            IconButton(onClick = {
                isWebDropExpanded.value = !isWebDropExpanded.value
                if (isWebDropExpanded.value) syncViewModel.refreshWebDropUrl()
            }) {
                // The arrow reads the same flag, so it points up while the section is open.
                Icon(
                    if (isWebDropExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null
                )
            }
        }

        // This body is composed only while expanded, so collapsing removes the QR code from
        // composition entirely.
        if (isWebDropExpanded.value) {
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "Point iPhone camera or browser at this QR code to transfer photos via Safari directly at ~40 MB/s:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(14.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Reading .value here subscribes this scope, so it recomposes when the state
                // changes, such as after refreshWebDropUrl updates webDropUrl.
                val uiState = syncUiState.value
                // The URL is chosen in priority order: the hotspot share URL when a hotspot file
                // is active and that URL is non-empty, then webDropUrl if non-empty, then
                // DEFAULT_HOTSPOT_URL. For example, an active file with an empty hotspotShareUrl
                // falls through to webDropUrl.
                val baseUrl = if (uiState.activeHotspotFile != null && uiState.hotspotShareUrl.isNotEmpty()) {
                    uiState.hotspotShareUrl
                } else if (uiState.webDropUrl.isNotEmpty()) {
                    uiState.webDropUrl
                } else {
                    DEFAULT_HOTSPOT_URL
                }

                // A loopback URL can't be opened from another device; use the hotspot address while hosting
                val shareUrl = if (baseUrl.contains("127.0.0.1") || baseUrl.contains("localhost")) {
                    // This is a substring match, so a loopback URL with any port or path is
                    // caught. When not hosting, the loopback URL is shown unchanged.
                    if (uiState.hotspotState.isHosting) DEFAULT_HOTSPOT_URL else baseUrl
                } else {
                    baseUrl
                }
                // The white surface keeps the QR code on a light background even under a dark
                // color scheme.
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    shadowElevation = 3.dp
                ) {
                    Box(
                        modifier = Modifier.padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The QR code and the text below both use shareUrl, so the scanned address
                        // and the printed one always match.
                        QrCodeView(content = shareUrl, size = 165.dp)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = shareUrl,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
