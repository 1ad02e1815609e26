package com.galtavel.explorer.sync

/**
 * Utilities for parsing QR code content from WiFi hotspots and Omni-Files peers.
 */
object QrUtils {

    /**
     * Parse a WiFi QR code in the format:
     *   WIFI:T:WPA;S:NetworkName;P:password;;
     *   WIFI:T:nopass;S:OpenNetwork;;
     *
     * @return ScannedWifiInfo if the string is a valid WiFi QR, null otherwise.
     */
    fun parseWifiQr(content: String): ScannedWifiInfo? {
        val trimmed = content.trim()
        if (!trimmed.startsWith("WIFI:", ignoreCase = true)) return null

        var ssid = ""
        var password = ""
        // Used when the QR has no T field.
        var security = "WPA"

        // Parts end at a ';' that no backslash escapes. The trailing ";;" leaves no parts.
        Regex("""(?:\\.|[^;\\])+""").findAll(trimmed.substring(5)).map { it.value }.forEach { part ->
            val idx = part.indexOf(':')
            if (idx != -1) {
                val key = part.substring(0, idx).uppercase()
                // Value is everything after the first ':', so "P:a:b" yields password "a:b".
                val value = part.substring(idx + 1)
                when (key) {
                    "T" -> security = value
                    "S" -> ssid = value
                    "P" -> password = value
                }
            }
        }

        // SSID is required; password may stay empty, as for nopass networks.
        if (ssid.isEmpty()) return null
        return ScannedWifiInfo(ssid.unescaped(), password.unescaped(), security)
    }

    /** Pull IP:PORT from a plain HTTP share link (e.g. http://192.168.43.1:8922/file). */
    fun extractHostAndPort(raw: String): Pair<String, Int>? {
        val cleaned = raw.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("omnifiles://")
            .substringBefore("/")
            .substringBefore("?")
        val parts = cleaned.split(":")
        val host = parts[0]
        val port = if (parts.size >= 2) parts[1].toIntOrNull() ?: 8922 else 8922
        val ipRegex = Regex("""^(\d{1,3}\.){3}\d{1,3}$""")
        return if (ipRegex.matches(host)) host to port else null
    }

    // Strips surrounding double quotes, then the backslash before an escaped character
    private fun String.unescaped() = removeSurrounding("\"").replace(Regex("""\\(.)"""), "$1")
}
