/*
 * Turns at most the first 30 recent downloads from the file repository into file quick-jump items,
 * keeping the repository's order and using each file's last-modified time as the item's timestamp.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.DownloadSource
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DesktopRecentFilesProvider(private val fileRepository: FileRepository) : QuickJumpProvider {
    override val type = QuickJumpType.FILES

    override suspend fun getItems(): List<QuickJumpItem> = withContext(Dispatchers.IO) {
        val files = fileRepository.getRecentDownloads()
        files.take(30).map { file ->
            val originBadge = when (file.source) {
                DownloadSource.WhatsApp -> "WhatsApp"
                DownloadSource.Telegram -> "Telegram"
                DownloadSource.Chrome -> "Chrome"
                DownloadSource.Slack -> "Slack"
                DownloadSource.Browser -> "Browser"
                else -> file.formattedSize
            }

            QuickJumpItem.File(
                id = file.id,
                title = file.name,
                subtitle = originBadge,
                timestamp = file.lastModified,
                fileItem = file
            )
        }
    }
}
