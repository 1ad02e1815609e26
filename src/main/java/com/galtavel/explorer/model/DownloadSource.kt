package com.galtavel.explorer.model

/**
 * Identifies where a downloaded file came from, based on the app or
 * system component that downloaded it. Each source carries a display
 * name and a badge colour.
 */
sealed class DownloadSource(
    val displayName: String,
    val badgeColorHex: Long,
) {
    /**
     * Colours are ARGB with a full-alpha top byte, so values like 0xFFFF9800 exceed Int range and
     * are held as Long.
     */
    data object Browser : DownloadSource("Browser", 0xFFFF9800)
    data object Chrome : DownloadSource("Chrome", 0xFF4285F4)
    data object WhatsApp : DownloadSource("WhatsApp", 0xFF25D366)
    data object WeChat : DownloadSource("WeChat", 0xFF07C160)
    data object Telegram : DownloadSource("Telegram", 0xFF0088CC)
    data object Slack : DownloadSource("Slack", 0xFFE01E5A)
    data object Messenger : DownloadSource("Messenger", 0xFF0084FF)
    data object SystemDownload : DownloadSource("Downloads", 0xFF607D8B)
    data class OtherApp(val name: String) : DownloadSource(name, 0xFF9C27B0)

    companion object {
        /**
         * Attempt to detect the download source from a file path segment.
         * E.g., files under /Android/data/com.whatsapp/... came from WhatsApp.
         */
        fun detectFromPath(path: String): DownloadSource {
            // Matching is case-insensitive and the first substring hit wins, so a path naming both
            // WhatsApp and Chrome yields WhatsApp; an empty or unmatched path gives
            // SystemDownload.
            val lower = path.lowercase()
            return when {
                "whatsapp" in lower -> WhatsApp
                "wechat" in lower || "weixin" in lower -> WeChat
                "telegram" in lower -> Telegram
                "slack" in lower -> Slack
                "messenger" in lower -> Messenger
                "chrome" in lower -> Chrome
                "firefox" in lower || "edge" in lower || "browser" in lower -> Browser
                else -> SystemDownload
            }
        }

        /**
         * Entries match the displayName values above, with "Downloads" standing for
         * SystemDownload.
         */
        val DEFAULT_FILTER_APPS = listOf(
            "Chrome", "WhatsApp", "WeChat", "Telegram", "Slack", "Messenger", "Browser", "Downloads",
        )
    }
}
