package com.galtavel.explorer.repository

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.HotspotState
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import kotlinx.coroutines.flow.StateFlow

/**
 * All observable state is a StateFlow, so a new collector immediately receives the current value
 * instead of waiting for the next change.
 */
interface SyncRepository {
    val discoveredPeers: StateFlow<List<PeerDevice>>
    /**
     * Nullable; collectors must handle the null value.
     */
    val lastReceivedFile: StateFlow<FileItem?>

    /** The file currently being offered via the hotspot. */
    val activeHotspotFile: StateFlow<FileItem?>

    /** The pending incoming transfer request, if any. */
    val incomingTransferRequest: StateFlow<IncomingTransferRequest?>

    /** Progress of the current incoming transfer. */
    val incomingTransferProgress: StateFlow<TransferProgress?>

    /** Current hotspot state. */
    val hotspotState: StateFlow<HotspotState>

    /** This device's PIN. */
    fun getMyDevicePin(): String

    /** Current device IP address. */
    fun getLocalIp(): String

    /** The device's discoverable name. */
    val deviceName: StateFlow<String>

    fun startDiscovery()
    fun stopDiscovery()
    /**
     * Default port matches the 8922 fallback in QrUtils.extractHostAndPort, so a peer added from a
     * link without a port gets the same value.
     */
    fun addManualPeer(host: String, port: Int = 8922)

    /** Rename the device. */
    fun updateDeviceName(newName: String)

    /**
     * Must be called from a coroutine; onProgress receives TransferProgress updates and the
     * Boolean result reports the outcome.
     */
    suspend fun sendFile(peer: PeerDevice, filePath: String, onProgress: (TransferProgress) -> Unit): Boolean

    /** Regenerate the device PIN. Returns the new PIN. */
    fun regenerateDevicePin(): String

    /** Accept or decline a pending incoming transfer request. */
    fun acceptIncomingTransfer(request: IncomingTransferRequest, trustDevice: Boolean = false)
    fun declineIncomingTransfer(request: IncomingTransferRequest)

    /** Start the P2P WiFi hotspot. Returns true if start was initiated. */
    fun startHotspot(): Boolean
    /** Stop the P2P WiFi hotspot. */
    fun stopHotspot()
    /** Open WiFi hotspot settings page. */
    fun openHotspotSettings()

    /**
     * Scan a QR code.
     * @param onResult callback with the scanned content.
     */
    fun scanQrCode(onResult: (String?) -> Unit)

    /**
     * Connect to the given Wi-Fi network.
     * @param ssid Network SSID
     * @param password Network password
     */
    fun connectToWifi(ssid: String, password: String)

    /** Set the file that should be served via the hotspot HTTP server. */
    fun setHotspotFile(file: FileItem?)

    /** Shareable URL for the current hotspot HTTP server. */
    fun getHotspotShareUrl(): String
}
