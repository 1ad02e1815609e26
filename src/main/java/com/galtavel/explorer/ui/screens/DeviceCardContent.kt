/*
 * Builds one row of a peer-device card: an icon picked by the peer's platform, the peer's name
 * with its platform and host, a sync button whose label follows the current sync state, and an
 * overflow menu. The caller owns the MutableState holders for the menu and file picker and passes
 * them in. They are handed on to the sync action and the menu items, so changes made there land in
 * the caller's state. The menu opens and closes only by flipping showPeerMenu through two small
 * function classes.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

// ---------------------------------------------------------------------------
// Device card content
// ---------------------------------------------------------------------------

@Composable
internal fun ColumnScope.DeviceCardContent(
    peer: PeerDevice,
    uiState: State<SyncUiState>,
    syncViewModel: SyncViewModel,
    pickerCurrentFolderPath: MutableState<String>,
    filePickerPeer: MutableState<PeerDevice?>,
    showPeerMenu: MutableState<Boolean>,
    fileRepository: FileRepository,
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = when (peer.platform) {
                DevicePlatform.WINDOWS -> Icons.Default.DesktopWindows
                DevicePlatform.MAC -> Icons.Default.LaptopMac
                DevicePlatform.ANDROID -> Icons.Default.PhoneAndroid
                DevicePlatform.IOS -> Icons.Default.PhoneIphone
                else -> Icons.Default.Computer
            },
            contentDescription = peer.platform.label,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all width left over after the icon, button and menu,
        // keeping the button and menu at the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(peer.name, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
            Text(
                "${peer.platform.label} • ${peer.host}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        // The click action is remembered with uiState, syncViewModel and peer as keys, so it is
        // rebuilt only when one of those changes. The picker state holders are not keys, so the
        // action keeps the holders it was first built with.
        Button(
            onClick = remember(uiState, syncViewModel, peer) { SyncWithPeerAction(syncViewModel, peer, uiState, pickerCurrentFolderPath, filePickerPeer) },
            shape = RoundedCornerShape(8.dp),
        ) {
            // Reading uiState.value here makes the label recompose whenever the sync state
            // changes.
            SyncButtonLabel(uiState.value)
        }
        // The Box wraps both the icon button and the DropdownMenu so the menu opens anchored to
        // the button.
        Box(contentAlignment = Alignment.TopStart) {
            // Keyless remember builds this action once per composition, holding the showPeerMenu
            // instance it first received.
            IconButton(onClick = remember { OpenPeerMenuAction(showPeerMenu) }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Options")
            }
            // Visibility comes only from showPeerMenu.value; a dismiss request runs
            // ClosePeerMenuAction, which sets it to false.
            DropdownMenu(
                expanded = showPeerMenu.value,
                onDismissRequest = remember { ClosePeerMenuAction(showPeerMenu) },
            ) {
                // The menu items get showPeerMenu as well, so they have access to the same flag
                // that controls whether the menu is shown.
                PeerMenuItems(
                    peer = peer,
                    fileRepository = fileRepository,
                    showPeerMenu = showPeerMenu,
                    pickerCurrentFolderPath = pickerCurrentFolderPath,
                    filePickerPeer = filePickerPeer,
                )
            }
        }
    }
}

/** Open the peer dropdown menu. */
private class OpenPeerMenuAction(
    private val showPeerMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing true recomposes readers of showPeerMenu, which expands the DropdownMenu.
        showPeerMenu.value = true
    }
}

/** Close the peer dropdown menu. */
private class ClosePeerMenuAction(
    private val showPeerMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing false collapses the DropdownMenu on the next recomposition.
        showPeerMenu.value = false
    }
}
