/*
 * Draws the body of the hotspot card as a two-step guide: first join the phone's Wi-Fi hotspot,
 * then open the shared files by URL. The caller owns `hotspotStep`; the step chips and the Next
 * and Back buttons write to it, and the branch at the bottom reads it to pick which step to show.
 * `uiState` gives the title text and the Wi-Fi QR payload. `hasHotspotClient` changes the step 2
 * label, its icon, its chip colors and the connected banner. Stop and copy go straight to
 * `syncViewModel.stopHotspot` and `clipboardManager`. No state is held here beyond what the caller
 * passes in.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtavel.explorer.ui.components.QrCodeView
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

/**
 * Lays out one hotspot card from caller-held state and keeps no `remember` of its own, so the
 * visible step survives only as long as the caller keeps `hotspotStep`. Only the value 1 shows the
 * join step; any other value falls into the else branch and shows step 2. For example, a
 * `hotspotStep` of 0 shows the URL step while neither chip appears selected. `shareUrl` is used as
 * given, both for the QR code and for the copied text.
 */
@Composable
internal fun ColumnScope.HotspotCardContent(
    hasHotspotClient: Boolean,
    syncViewModel: SyncViewModel,
    uiState: State<SyncUiState>,
    hotspotStep: androidx.compose.runtime.MutableState<Int>,
    shareUrl: String,
    clipboardManager: androidx.compose.ui.platform.ClipboardManager
) {
    // Fixed 16 dp padding with items centered horizontally; the rows inside fill the width
    // themselves where they need to span the card.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header with Stop Button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    Icons.Default.Wifi,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.tertiary
                )
                Spacer(Modifier.width(8.dp))
                // `isStarting` is read on each recomposition, so the title switches from
                // "Starting" to "Active" as soon as the view model's state flips, with no local
                // flag.
                Text(
                    text = if (uiState.value.hotspotState.isStarting) "Starting Wi-Fi Hotspot..." else "Direct Wi-Fi Hotspot Active",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
            }
            // The Stop button is shown in both the starting and active states, so the hotspot can
            // be stopped before it finishes starting; the click goes straight to the view model
            // through a method reference.
            OutlinedButton(
                onClick = syncViewModel::stopHotspot,
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) {
                Text("Stop", fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(8.dp))

        // Hub Subtitle
        Text(
            text = "Direct peer-to-peer Wi-Fi connection for iPhone, Android, Mac & PC.",
            color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.85f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(Modifier.height(10.dp))

        // Stepper Progress
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Step 1 button
            FilterChip(
                selected = hotspotStep.value == 1,
                onClick = { hotspotStep.value = 1 },
                label = {
                    Text(
                        "1. Join",
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                },
                modifier = Modifier.weight(1f),
                leadingIcon = {
                    Icon(
                        Icons.Default.Wifi,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp)
                    )
                }
            )

            // Step 2 button
            FilterChip(
                selected = hotspotStep.value == 2,
                onClick = { hotspotStep.value = 2 },
                label = {
                    Text(
                        when {
                            // With a peer connected the second step reads "Online"; otherwise it
                            // prompts the user to open the portal.
                            hasHotspotClient -> "2. Online"
                            else -> "2. Open"
                        },
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                },
                modifier = Modifier.weight(1f),
                leadingIcon = {
                    if (hasHotspotClient) {
                        // A connected peer swaps the globe icon for a green badge, matching the
                        // badge in the banner below.
                        Badge(
                            containerColor = Color(0xFF00E676),
                            contentColor = Color.Black
                        ) {
                            Text(
                                text = "🟢",
                                fontSize = 7.sp,
                                modifier = Modifier.padding(horizontal = 1.dp)
                            )
                        }
                    } else {
                        Icon(
                            Icons.Default.Language,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp)
                        )
                    }
                },
                colors = if (hasHotspotClient && hotspotStep.value == 2) {
                    // The highlighted primary-container colors apply only when a peer is connected
                    // and step 2 is selected at the same time. With a peer connected but step 1
                    // selected, both chips keep the default colors.
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                } else {
                    FilterChipDefaults.filterChipColors()
                }
            )
        }

        // Connected Indicator Banner
        if (hasHotspotClient) {
            // The spacer sits inside the `if`, so the card closes up with no empty gap when no
            // peer is connected.
            Spacer(Modifier.height(8.dp))
            // A tinted banner at 15% primary alpha, shown above the step contents whichever step
            // is active.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Badge(
                        containerColor = Color(0xFF00E676),
                        contentColor = Color.Black
                    ) {
                        Text(
                            text = "🟢",
                            fontSize = 8.sp,
                            modifier = Modifier.padding(horizontal = 1.dp)
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "Online! Peer device connected. Files are syncing in realtime.",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Step contents
        if (hotspotStep.value == 1) {
            // STEP 1: JOIN WI-FI
            if (uiState.value.hotspotState.qrCodePayload.isNotEmpty()) {
                // The Wi-Fi QR code and its caption appear only once the view model has a
                // non-empty payload. Until then, step 1 shows only the tips and the Next button.
                Spacer(Modifier.height(12.dp))
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    shadowElevation = 3.dp
                ) {
                    // Encodes the hotspot join payload exactly as held in `uiState`, at a fixed
                    // 180 dp on a white surface.
                    QrCodeView(content = uiState.value.hotspotState.qrCodePayload, size = 180.dp)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Step 1: Point iPhone Camera at QR code & tap 'Join'",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
            }

            // This spacer is outside the payload check, so the tips always keep a 10 dp gap
            // whether or not the QR code is shown.
            Spacer(Modifier.height(10.dp))

            // Connection Tips
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
            ) {
                // Static help text with its line breaks embedded, at 9 sp and a 12 sp line height
                // so it fits the card.
                Text(
                    text = "1. Open your iPhone Camera or Wi-Fi settings.\n2. Tap 'Join' or scan the QR code above.\n3. If 'Joined Automatically' doesn't show, set auto-join:\n  • Recommended: Join phone via Android app and run:\n    adb shell cmd wifi set-auto-join-enabled true\n  • Or set manually: WiFi Settings > gear > Auto-join > ON PHONE",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(8.dp),
                    lineHeight = 12.sp
                )
            }

            Spacer(Modifier.height(8.dp))
            // Does the same as tapping the step 2 chip: it only writes 2 to the shared step state.
            OutlinedButton(
                onClick = { hotspotStep.value = 2 },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
            ) {
                Text("Next: Connect & Open Files ➔", fontSize = 11.sp)
            }
        } else {
            // STEP 2: OPEN WEB PORTAL
            Spacer(Modifier.height(12.dp))
            // Reached for every step value other than 1. Unlike step 1, this QR code is drawn
            // without checking for an empty value, because it shows `shareUrl` directly.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 3.dp
            ) {
                // The QR code holds the share URL, so scanning it opens the portal in the phone's
                // browser. The same URL is shown as text and copied by the button below.
                QrCodeView(content = shareUrl, size = 180.dp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Step 2: Point iPhone Camera at QR code to open Safari",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onTertiaryContainer
            )
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A weight of 1f lets the URL take the space left over in the row and cut off
                    // with an ellipsis on one line, so a long URL never pushes the copy button out
                    // of view.
                    Text(
                        text = shareUrl,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Wraps the URL in an AnnotatedString and hands it to the clipboard manager
                    // passed in by the caller; nothing else changes on click.
                    IconButton(
                        onClick = {
                            clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(shareUrl))
                        },
                        modifier = Modifier.size(18.dp)
                    ) {
                        // The icon is drawn at 12 dp inside an 18 dp button, so the tap target is
                        // only slightly larger than the icon.
                        Icon(
                            Icons.Default.ContentCopy,
                            contentDescription = "Copy Share URL",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(12.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Writes 1 back to the shared step, which returns to the join step and shows the Wi-Fi
            // QR code again if a payload is present.
            OutlinedButton(
                onClick = { hotspotStep.value = 1 },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
            ) {
                Text("◄ Back to join", fontSize = 11.sp)
            }
        }
    }
}
