package com.galtavel.explorer.model

/** UI state for hotspot hosting. */
data class HotspotState(
    /** Whether a Wi-Fi connection exists. */
    val isWifiConnected: Boolean = true,
    val isHosting: Boolean = false,
    val isStarting: Boolean = false,
    val ssid: String = "",
    val password: String = "",
    /** Payload encoded in the QR code. */
    val qrCodePayload: String = "",
    val errorMessage: String? = null,
)
