/*
 * Exposes quick-jump items as a StateFlow, a suspending refresh, a PlatformLauncher, and openItem,
 * which takes a FileItem callback.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import kotlinx.coroutines.flow.StateFlow

interface QuickJumpRepository {
    val items: StateFlow<List<QuickJumpItem>>
    val launcher: PlatformLauncher

    suspend fun refresh()
    fun openItem(item: QuickJumpItem, onOpenFile: (FileItem) -> Unit)
}
