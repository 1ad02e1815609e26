/*
 * Keeps one immutable SyncUiState in a MutableStateFlow and exposes it read-only as uiState,
 * mirroring a SyncRepository and passing user actions on to it. The init block starts one
 * collector per repository flow on the given scope, and each collector copies the latest value
 * into the state. Action methods either call the repository and let those collectors reflect the
 * result, or change fields that exist only here: manual IP, QR panel visibility, PIN and discovery
 * flag. Every write reads _uiState.value, copies it and replaces it, so the latest write to a
 * field wins.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.repository.SyncRepository
import com.galtavel.explorer.sync.QrUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncViewModel(
    private val syncRepository: SyncRepository,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
    /**
     * The state is seeded from the repository's getters at construction, so the URLs, PIN and IP
     * have values before any collector emits.
     */
    private val _uiState = MutableStateFlow(
        SyncUiState(
            deviceName = syncRepository.deviceName.value,
            webDropUrl = syncRepository.getHotspotShareUrl(),
            myDevicePin = syncRepository.getMyDevicePin(),
            deviceIp = syncRepository.getLocalIp()
        )
    )
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    init {
        scope.launch {
            syncRepository.deviceName.collect { name ->
                _uiState.value = _uiState.value.copy(deviceName = name)
            }
        }
        scope.launch {
            syncRepository.discoveredPeers.collect { peers ->
                _uiState.value = _uiState.value.copy(peers = peers)
            }
        }
        scope.launch {
            syncRepository.lastReceivedFile.collect { file ->
                _uiState.value = _uiState.value.copy(lastReceivedFile = file)
            }
        }
        // The share URL is blanked while no file is shared; otherwise it is read again from the
        // repository on each change.
        scope.launch {
            syncRepository.activeHotspotFile.collect { file ->
                val currentUrl = if (file != null) syncRepository.getHotspotShareUrl() else ""
                _uiState.value = _uiState.value.copy(
                    activeHotspotFile = file,
                    hotspotShareUrl = currentUrl
                )
            }
        }
        scope.launch {
            syncRepository.incomingTransferRequest.collect { request ->
                _uiState.value = _uiState.value.copy(incomingRequest = request)
            }
        }
        // Every hotspot state change reads webDropUrl and deviceIp again, since the local address
        // can change with it; hotspotShareUrl follows the new URL only while a file is shared,
        // otherwise it keeps its previous value.
        scope.launch {
            syncRepository.hotspotState.collect { state ->
                val currentUrl = syncRepository.getHotspotShareUrl()
                _uiState.value = _uiState.value.copy(
                    hotspotState = state,
                    hotspotShareUrl = if (_uiState.value.activeHotspotFile != null) currentUrl else _uiState.value.hotspotShareUrl,
                    webDropUrl = currentUrl,
                    deviceIp = syncRepository.getLocalIp()
                )
            }
        }
        // Null emissions are ignored, so the last progress value stays shown until
        // clearTransferProgress sets it to null.
        scope.launch {
            syncRepository.incomingTransferProgress.collect { progress ->
                if (progress != null) {
                    _uiState.value = _uiState.value.copy(transferProgress = progress)
                }
            }
        }

        // Called from the constructor, so each new instance starts in the discovering state with
        // isDiscovering set to true.
        startDiscovery()
    }

    fun acceptIncomingTransfer(trustDevice: Boolean = false) {
        // Returns quietly when no request is pending; it acts on the request currently held in
        // state.
        val request = _uiState.value.incomingRequest ?: return
        syncRepository.acceptIncomingTransfer(request, trustDevice)
    }

    fun declineIncomingTransfer() {
        val request = _uiState.value.incomingRequest ?: return
        syncRepository.declineIncomingTransfer(request)
    }

    fun updateDeviceName(newName: String) {
        syncRepository.updateDeviceName(newName)
    }

    /**
     * The PIN has no flow to collect, so the state takes the value the repository returns.
     */
    fun regeneratePin() {
        val newPin = syncRepository.regenerateDevicePin()
        _uiState.value = _uiState.value.copy(myDevicePin = newPin)
    }

    fun startDiscovery() {
        _uiState.value = _uiState.value.copy(isDiscovering = true)
        syncRepository.startDiscovery()
    }

    fun stopDiscovery() {
        // Peers are cleared locally at once; the discoveredPeers collector will overwrite this
        // list if the repository emits again.
        _uiState.value = _uiState.value.copy(isDiscovering = false, peers = emptyList())
        syncRepository.stopDiscovery()
    }

    fun toggleDiscovery() {
        if (_uiState.value.isDiscovering) {
            stopDiscovery()
        } else {
            startDiscovery()
        }
    }

    fun onManualIpChanged(ip: String) {
        _uiState.value = _uiState.value.copy(manualIp = ip)
    }

    fun addManualPeer() {
        val ip = _uiState.value.manualIp.trim()
        if (ip.isNotEmpty()) {
            syncRepository.addManualPeer(ip)
            _uiState.value = _uiState.value.copy(manualIp = "")
        }
    }

    fun setFileToSend(file: FileItem?) {
        _uiState.value = _uiState.value.copy(activeSendFile = file)
    }

    fun sendFileToPeer(peer: PeerDevice, file: FileItem) {
        scope.launch {
            // Outgoing progress is written to the same transferProgress field as incoming
            // progress, so whichever reports last is shown.
            syncRepository.sendFile(peer, file.path) { progress ->
                _uiState.value = _uiState.value.copy(transferProgress = progress)
            }
        }
    }

    fun sendMultipleFilesToPeer(peer: PeerDevice, files: List<FileItem>) {
        scope.launch {
            // Files are handled in list order inside one coroutine, and transferProgress reflects
            // whichever file reported most recently.
            files.forEach { file ->
                syncRepository.sendFile(peer, file.path) { progress ->
                    _uiState.value = _uiState.value.copy(transferProgress = progress)
                }
            }
        }
    }

    fun toggleWebDropQr() {
        val isVisible = !_uiState.value.isWebDropQrVisible
        // The URL is read again on every toggle, both when showing and when hiding the QR.
        val url = syncRepository.getHotspotShareUrl()
        _uiState.value = _uiState.value.copy(
            isWebDropQrVisible = isVisible,
            webDropUrl = url
        )
    }

    fun refreshWebDropUrl() {
        val url = syncRepository.getHotspotShareUrl()
        // Uses the same rule as the hotspotState collector: hotspotShareUrl changes only while a
        // file is being shared.
        _uiState.value = _uiState.value.copy(
            hotspotShareUrl = if (_uiState.value.activeHotspotFile != null) url else _uiState.value.hotspotShareUrl,
            webDropUrl = url,
            deviceIp = syncRepository.getLocalIp()
        )
    }

    fun shareFileViaHotspot(file: FileItem) {
        // The state is not touched here; the activeHotspotFile collector updates the file and the
        // share URL.
        syncRepository.setHotspotFile(file)
    }

    fun clearHotspotShare() {
        syncRepository.setHotspotFile(null)
    }

    fun clearTransferProgress() {
        _uiState.value = _uiState.value.copy(transferProgress = null)
    }

    fun startHotspot() {
        syncRepository.startHotspot()
    }

    fun stopHotspot() {
        syncRepository.stopHotspot()
    }

    fun openHotspotSettings() {
        syncRepository.openHotspotSettings()
    }

    // --- QR Code Scanning ---

    fun scanQrCode() {
        // Only Android uses the camera, and a null result is dropped; other platforms open the
        // manual panel, whose text is expected to reach handleScannedQr.
        val platform = DevicePlatform.detectCurrent()
        if (platform == DevicePlatform.ANDROID) {
            // Android: open live camera scanner
            syncRepository.scanQrCode { raw ->
                raw?.let { handleScannedQr(it) }
            }
        } else {
            // Other platforms: show manual QR input panel
            _uiState.value = _uiState.value.copy(
                isManualQrInputVisible = true
            )
        }
    }

    /**
     * Processes a raw QR string — from the camera on Android or pasted
     * text on other platforms. Tries WiFi parsing first, then host/port parsing.
     */
    fun handleScannedQr(raw: String) {
        val trimmed = raw.trim()

        // Wi-Fi parsing is tried first, then host and port, and otherwise a plain notice is shown;
        // every path closes the manual input panel.
        val wifi = QrUtils.parseWifiQr(trimmed)
        if (wifi != null) {
            // scannedWifi is cleared because the connection starts right away instead of waiting
            // for connectToScannedWifi.
            _uiState.value = _uiState.value.copy(
                scannedWifi = null,
                scannedNotice = "Joining hotspot \"${wifi.ssid}\"...",
                isManualQrInputVisible = false
            )
            syncRepository.connectToWifi(wifi.ssid, wifi.password)
            return
        }

        // Otherwise extract host:port and add it as a peer
        val hostPort = QrUtils.extractHostAndPort(trimmed)
        if (hostPort != null) {
            // The pair is passed on as host and port, and the notice echoes it back as host:port.
            syncRepository.addManualPeer(hostPort.first, hostPort.second)
            _uiState.value = _uiState.value.copy(
                scannedNotice = "Discovered peer at ${hostPort.first}:${hostPort.second}!",
                isManualQrInputVisible = false
            )
            return
        }

        // Text that is neither a Wi-Fi code nor a host and port is only shown back, trimmed.
        _uiState.value = _uiState.value.copy(
            scannedNotice = "Scanned: $trimmed",
            isManualQrInputVisible = false
        )
    }

    fun connectToScannedWifi() {
        // Does nothing when no scanned Wi-Fi is held; after connecting, the value is cleared so it
        // cannot be used a second time.
        val wifi = _uiState.value.scannedWifi ?: return
        syncRepository.connectToWifi(wifi.ssid, wifi.password)
        _uiState.value = _uiState.value.copy(scannedWifi = null)
    }

    fun dismissScannedWifi() {
        _uiState.value = _uiState.value.copy(scannedWifi = null)
    }

    fun dismissScannedNotice() {
        _uiState.value = _uiState.value.copy(scannedNotice = null)
    }

    fun showManualQrInput(show: Boolean) {
        _uiState.value = _uiState.value.copy(isManualQrInputVisible = show)
    }
}
