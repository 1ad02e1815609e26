package com.galtavel.explorer.sync

/**
 * Parsed WiFi network credentials from a QR code.
 * Format:  WIFI:T:WPA;S:Network;P:Password;;
 */
data class ScannedWifiInfo(
    val ssid: String,
    val password: String = "",
    val security: String = "WPA"
)
