/*
 * Models quick-jump list entries as a closed set of three kinds: apps, files and links. Each kind
 * shares id, title, optional subtitle and timestamp, adds its own payload, and carries a type tag
 * that defaults to its matching category.
 */
package com.galtavel.explorer.model

import androidx.compose.ui.graphics.ImageBitmap

sealed interface QuickJumpItem {
    val id: String
    val title: String
    val subtitle: String?
    val timestamp: Long
    /**
     * The tag is a plain constructor parameter, so a caller can pass a value other than the
     * subclass default.
     */
    val type: QuickJumpType

    data class App(
        override val id: String,
        override val title: String,
        override val subtitle: String? = null,
        override val timestamp: Long,
        override val type: QuickJumpType = QuickJumpType.APPS,
        val packageName: String,
        val icon: ImageBitmap? = null
    ) : QuickJumpItem

    data class File(
        override val id: String,
        override val title: String,
        override val subtitle: String? = null,
        override val timestamp: Long,
        override val type: QuickJumpType = QuickJumpType.FILES,
        val fileItem: FileItem
    ) : QuickJumpItem

    data class Url(
        override val id: String,
        override val title: String,
        override val subtitle: String? = null,
        override val timestamp: Long,
        override val type: QuickJumpType = QuickJumpType.URLS,
        val url: String,
        val faviconUrl: String? = null
    ) : QuickJumpItem
}
