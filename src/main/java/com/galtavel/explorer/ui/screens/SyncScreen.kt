/*
 * Builds the Sync tab as one LazyColumn from SyncViewModel's state. A few pieces of screen-only
 * state are held in remember: the device-name draft, the pasted QR text, the picker's folder, the
 * peer whose picker is open, the picked files, the Web Drop fold and the hotspot step. Taps go to
 * the view model. The peer-card action and the peer menu item open the file picker by setting
 * filePickerPeer, and the dialog drawn after the list shows while that value is non-null. The
 * picker lists folders through FileRepository, hands the chosen files to the view model, and
 * clears its peer and selection when it closes.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel
import java.io.File

/**
 * The Sync tab (Wi-Fi Drop): this device, the peers found or added, the file chosen to send, the
 * pasted QR text, the transfer progress, the no-Wi-Fi and hotspot panels and the Web Drop card.
 */
@Composable
fun SyncScreen(viewModel: SyncViewModel, repository: FileRepository) {
    // The State object is kept as well as its value, because the child composables and
    // SyncWithPeerAction take State<SyncUiState> and read .value when they run. That way a click
    // sees the state as it is at that moment, not as it was when the item was drawn.
    val uiState = viewModel.uiState.collectAsState()
    // One snapshot serves all the branches drawn directly in this function.
    val state = uiState.value
    val clipboardManager = LocalClipboardManager.current
    // Starts at the repository's default download folder. The initializer runs only once; later
    // resets come from the peer menu item.
    val pickerCurrentFolderPath = remember { mutableStateOf(repository.getDefaultDownloadPath()) }
    // A non-null value means the picker dialog is open for that peer.
    val filePickerPeer = remember { mutableStateOf<PeerDevice?>(null) }
    // Picked files are kept while the user changes folders inside the picker and are cleared when
    // the picker closes.
    val pickerSelectedFiles = remember { mutableStateOf<Set<FileItem>>(emptySet()) }
    val isWebDropExpanded = remember { mutableStateOf(false) }
    // The hotspot panel's step starts at 1 and is handed to SyncShareCardItem, which can change
    // it.
    val hotspotStep = remember { mutableStateOf(1) }
    // Null shows the device name as plain text; a string is the draft being edited.
    var editingName by remember { mutableStateOf<String?>(null) }
    var qrInput by remember { mutableStateOf("") }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(16.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Computer, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        // Read once into a local, so the draft can be smart-cast and the Save
                        // lambda captures the same text the field shows.
                        val name = editingName
                        if (name != null) {
                            OutlinedTextField(value = name, onValueChange = { editingName = it }, label = { Text("Device name") }, singleLine = true, modifier = Modifier.weight(1f))
                            // Save sends the draft to updateDeviceName and then returns to the
                            // plain name display.
                            TextButton(onClick = { viewModel.updateDeviceName(name); editingName = null }) { Text("Save") }
                        } else {
                            Text(state.deviceName, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                            // Editing starts from the current device name.
                            IconButton(onClick = { editingName = state.deviceName }) { Icon(Icons.Default.Edit, contentDescription = "Rename device") }
                        }
                    }
                    Text("IP: ${state.deviceIp}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("PIN: ${state.myDevicePin}", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.regeneratePin() }) { Text("New PIN") }
                    }
                }
            }
        }
        // The transfer card exists only while a progress value is present.
        state.transferProgress?.let { progress -> item { SyncTransferItem(progress, viewModel) } }
        // Without Wi-Fi, a panel is shown above the peer list.
        if (!state.hotspotState.isWifiConnected) {
            item { Card(modifier = Modifier.fillMaxWidth()) { SyncNoWifiContent(uiState, viewModel) } }
        }
        // The share card appears only while this device is hosting; it is also told whether any
        // peers are already found.
        if (state.hotspotState.isHosting) {
            item { SyncShareCardItem(uiState, state.peers.isNotEmpty(), viewModel, hotspotStep, clipboardManager) }
        }
        // This card shows while a file is chosen to send. Clear unsets the file, and each peer's
        // button then opens the picker instead of sending.
        state.activeSendFile?.let { file ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Ready to send: ${file.name} (${file.formattedSize}). Tap Send on a device.", modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.setFileToSend(null) }) { Text("Clear") }
                    }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Nearby Devices", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // One button both starts and stops discovery, and its label follows isDiscovering.
                OutlinedButton(onClick = { viewModel.toggleDiscovery() }) {
                    Text(if (state.isDiscovering) "Stop Discovery" else "Start Discovery")
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The typed address is kept in the view model's manualIp, and Add Peer calls
                // addManualPeer without passing the address as an argument.
                OutlinedTextField(
                    value = state.manualIp,
                    onValueChange = { viewModel.onManualIpChanged(it) },
                    label = { Text("Peer IP address") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = { viewModel.addManualPeer() }) { Text("Add Peer") }
            }
        }
        // The hint shows only while the peer list is empty.
        if (state.peers.isEmpty()) {
            item { Text("No devices found yet. Open the program on another device on this network, or add one by address.", color = MaterialTheme.colorScheme.outline) }
        }
        items(state.peers, key = { it.id }) { peer ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                // Each peer card keeps its own menu flag. Because the item is keyed by peer id,
                // the flag follows that peer when the list order changes.
                val showPeerMenu = remember { mutableStateOf(false) }
                DeviceCardContent(peer, uiState, viewModel, pickerCurrentFolderPath, filePickerPeer, showPeerMenu, repository)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.scanQrCode() }) { Text("Scan QR / Paste Link") }
                // The manual field shows while isManualQrInputVisible is set. Use hands the text
                // to handleScannedQr and empties the field; Cancel hides it.
                if (state.isManualQrInputVisible) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = qrInput, onValueChange = { qrInput = it }, label = { Text("QR text or link") }, singleLine = true, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.handleScannedQr(qrInput); qrInput = "" }) { Text("Use") }
                        TextButton(onClick = { viewModel.showManualQrInput(false) }) { Text("Cancel") }
                    }
                }
                // A notice from the last handled QR stays until OK dismisses it.
                state.scannedNotice?.let { notice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.dismissScannedNotice() }) { Text("OK") }
                    }
                }
                // A Wi-Fi network read from a QR waits here until Join or Dismiss is tapped.
                state.scannedWifi?.let { wifi ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Join Wi-Fi \"${wifi.ssid}\"?", modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.connectToScannedWifi() }) { Text("Join") }
                        TextButton(onClick = { viewModel.dismissScannedWifi() }) { Text("Dismiss") }
                    }
                }
            }
        }
        // The fold flag is remembered at screen level, not inside this item, because LazyColumn
        // drops an item's remembered state when the item scrolls out of view.
        item {
            Card(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(16.dp)) {
                WebDropCardContent(viewModel, isWebDropExpanded, uiState)
            }
        }
    }

    // The picker is drawn outside the list, so it does not belong to any scrolled item.
    filePickerPeer.value?.let { peer ->
        PeerFilePickerDialog(peer, viewModel, repository, pickerCurrentFolderPath, pickerSelectedFiles, filePickerPeer)
    }
}

/** The peer card's button: sends the file chosen in Files, or opens the file picker. */
internal class SyncWithPeerAction(
    private val syncViewModel: SyncViewModel,
    private val peer: PeerDevice,
    private val uiState: State<SyncUiState>,
    private val pickerCurrentFolderPath: MutableState<String>,
    private val filePickerPeer: MutableState<PeerDevice?>,
) : () -> Unit {
    /**
     * The choice is made at click time. If a file is already chosen, it is sent to this peer and
     * the choice is cleared, so the next tap opens the picker. If no file is chosen, setting
     * filePickerPeer opens the picker for this peer.
     */
    override fun invoke() {
        val file = uiState.value.activeSendFile
        if (file != null) {
            syncViewModel.sendFileToPeer(peer, file)
            syncViewModel.setFileToSend(null)
        } else {
            filePickerPeer.value = peer
        }
    }
}

@Composable
internal fun SyncButtonLabel(uiState: SyncUiState) {
    // The label separates the same two cases as SyncWithPeerAction: Send when a file is chosen,
    // Send Files when none is.
    Text(if (uiState.activeSendFile != null) "Send" else "Send Files")
}

@Composable
internal fun ColumnScope.PeerMenuItems(
    peer: PeerDevice,
    fileRepository: FileRepository,
    showPeerMenu: MutableState<Boolean>,
    pickerCurrentFolderPath: MutableState<String>,
    filePickerPeer: MutableState<PeerDevice?>,
) {
    // Before opening the picker, the menu is closed and the folder is reset to the default
    // download path, so a picker opened from this menu starts there.
    DropdownMenuItem(
        text = { Text("Pick files to send") },
        onClick = {
            showPeerMenu.value = false
            pickerCurrentFolderPath.value = fileRepository.getDefaultDownloadPath()
            filePickerPeer.value = peer
        }
    )
}

/** Browses the folders with the file repository; picked files go to the peer through the view model. */
@Composable
private fun PeerFilePickerDialog(
    peer: PeerDevice,
    syncViewModel: SyncViewModel,
    fileRepository: FileRepository,
    pickerCurrentFolderPath: MutableState<String>,
    pickerSelectedFiles: MutableState<Set<FileItem>>,
    filePickerPeer: MutableState<PeerDevice?>,
) {
    // The listing reloads whenever the folder path changes, because the path is the producer's
    // key. The initial value is an empty list, which shows until the first load returns.
    val items by produceState(emptyList<FileItem>(), pickerCurrentFolderPath.value) {
        value = fileRepository.getDirectoryContents(pickerCurrentFolderPath.value)
    }
    // Closing clears the peer, which removes this dialog, and also the selection, so the next
    // picker starts with nothing picked.
    val close = { filePickerPeer.value = null; pickerSelectedFiles.value = emptySet() }
    // The confirm button is disabled while nothing is picked and shows the count; three picked
    // files read Send 3. It sends the set as a list through sendMultipleFilesToPeer, then closes.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Send to ${peer.name}") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Up moves to the parent folder. At a root the parent is null, so the path
                    // stays as it is.
                    IconButton(onClick = { File(pickerCurrentFolderPath.value).parent?.let { pickerCurrentFolderPath.value = it } }) {
                        Icon(Icons.Default.ArrowUpward, contentDescription = "Up")
                    }
                    Text(pickerCurrentFolderPath.value, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                // The list is capped at 360 dp, so a long folder scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by path, and membership in the picked set is tested through
                    // FileItem equality.
                    items(items, key = { it.path }) { item ->
                        val isSelected = item in pickerSelectedFiles.value
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = PickerItemClick(item, isSelected, pickerCurrentFolderPath, pickerSelectedFiles)).padding(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Folders get an icon and files get a checkbox; only files get a send
                            // button.
                            if (item.isDirectory) {
                                Icon(Icons.Default.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            } else {
                                // A PickerToggleSelection is built with the current selection flag
                                // and invoked right away.
                                Checkbox(checked = isSelected, onCheckedChange = { PickerToggleSelection(isSelected, item, pickerSelectedFiles)() })
                            }
                            Text(item.name, modifier = Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (!item.isDirectory) {
                                // The per-row button sends one file through PickerSendFile, which
                                // is also handed filePickerPeer.
                                IconButton(onClick = PickerSendFile(syncViewModel, peer, item, filePickerPeer)) {
                                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send ${item.name}")
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    syncViewModel.sendMultipleFilesToPeer(peer, pickerSelectedFiles.value.toList())
                    close()
                },
                enabled = pickerSelectedFiles.value.isNotEmpty()
            ) { Text("Send ${pickerSelectedFiles.value.size}") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
    )
}
