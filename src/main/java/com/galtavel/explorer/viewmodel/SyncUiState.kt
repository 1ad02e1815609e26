package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.HotspotState
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import com.galtavel.explorer.sync.ScannedWifiInfo

/** Complete UI state for the Sync + Hotspot screen. */
data class SyncUiState(
    val deviceName: String = "",
    val peers: List<PeerDevice> = emptyList(),
    val isDiscovering: Boolean = false,
    val transferProgress: TransferProgress? = null,
    val lastReceivedFile: FileItem? = null,
    /** The target IP the user typed to send a file directly. */
    val manualIp: String = "",
    /** The file selected for sending. */
    val activeSendFile: FileItem? = null,
    val activeHotspotFile: FileItem? = null,
    val hotspotShareUrl: String = "",
    val webDropUrl: String = "",
    val isWebDropQrVisible: Boolean = false,
    val incomingRequest: IncomingTransferRequest? = null,
    val myDevicePin: String = "",
    val deviceIp: String = "",
    val hotspotState: HotspotState = HotspotState(),
    // Wi-Fi info from a scanned QR code
    val scannedWifi: ScannedWifiInfo? = null,
    /** Notice shown after a scan; null when there is none. */
    val scannedNotice: String? = null,
    val isManualQrInputVisible: Boolean = false
)
