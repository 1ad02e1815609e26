/*
 * Gathers recent files and links into one observable list, newest first, and routes opened items:
 * files go to the caller's callback, URLs go to the desktop launcher, and apps are ignored. The
 * flow starts empty, so items holds nothing until refresh has run at least once.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DesktopQuickJumpRepository(
    fileRepository: FileRepository
) : QuickJumpRepository {

    private val fileProvider = DesktopRecentFilesProvider(fileRepository)
    private val linksProvider = QuickJumpLinksProvider(fileRepository)
    private val _items = MutableStateFlow<List<QuickJumpItem>>(emptyList())

    override val items: StateFlow<List<QuickJumpItem>> = _items.asStateFlow()
    override val launcher = DesktopPlatformLauncher()

    /**
     * Both providers are read on the IO dispatcher, and the list is replaced in a single
     * assignment, so collectors never see files without their links.
     */
    override suspend fun refresh() {
        withContext(Dispatchers.IO) {
            val combined = mutableListOf<QuickJumpItem>()

            // Add Files
            combined.addAll(fileProvider.getItems())

            // Add Urls
            combined.addAll(linksProvider.getItems())

            // Sort by recency (timestamp descending)
            val sorted = combined.sortedByDescending { it.timestamp }

            _items.value = sorted
        }
    }

    override fun openItem(item: QuickJumpItem, onOpenFile: (FileItem) -> Unit) {
        when (item) {
            is QuickJumpItem.App -> {
                // Not applicable for Desktop
            }
            is QuickJumpItem.File -> onOpenFile(item.fileItem)
            is QuickJumpItem.Url -> launcher.openUrl(item.url)
        }
    }
}
