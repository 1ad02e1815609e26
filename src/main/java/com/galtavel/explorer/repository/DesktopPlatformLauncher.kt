/*
 * Desktop version of the platform launcher: usage access is always reported as granted, app
 * launching always returns false, and openUrl opens a link in the default browser through
 * java.awt.Desktop or, when that is unavailable, through an OS command chosen from the os.name
 * property.
 */
package com.galtavel.explorer.repository

class DesktopPlatformLauncher : PlatformLauncher {
    override fun hasUsageAccess(): Boolean = true
    override fun requestUsageAccess() {}
    override fun launchApp(packageName: String): Boolean = false
    override fun openUrl(url: String): Boolean {
        return try {
            // A URL with no http or https prefix gets https prepended, so a bare host name still
            // forms a browsable URI.
            val validUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
                "https://$url"
            } else {
                url
            }

            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(java.net.URI(validUrl))
                true
            } else {
                // Fallback for platforms without Desktop API support
                val os = System.getProperty("os.name").lowercase()
                if (os.contains("mac")) {
                    Runtime.getRuntime().exec(arrayOf("open", validUrl))
                } else if (os.contains("win")) {
                    Runtime.getRuntime().exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", validUrl))
                } else {
                    Runtime.getRuntime().exec(arrayOf("xdg-open", validUrl))
                }
                // True only means the command was started, not that a browser actually opened; any
                // exception, including a malformed URI, gives false.
                true
            }
        } catch (e: Exception) {
            false
        }
    }
}
