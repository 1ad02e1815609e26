package com.galtavel.explorer.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

object ThumbnailLoader {
    // Decoded thumbnails by path; cleared entirely once it holds more than 150 entries
    private val cache = mutableMapOf<String, ImageBitmap?>()

    /**
     * Failed or skipped loads cache null too, so a path is tried once until the cache clears.
     */
    fun loadThumbnail(path: String): ImageBitmap? {
        if (cache.containsKey(path)) {
            return cache[path]
        }

        val bitmap: ImageBitmap? = try {
            val file = File(path)
            // Only load images smaller than 25MB
            if (file.exists() && file.isFile && file.length() < 25 * 1024 * 1024) {
                val bytes = file.readBytes()
                Image.makeFromEncoded(bytes).toComposeImageBitmap()
            } else {
                null
            }
        } catch (e: Throwable) {
            null // Unreadable or undecodable files yield no thumbnail
        }

        // The whole cache is dropped rather than evicted; reaching 151 entries triggers the clear
        // before inserting.
        if (cache.size > 150) {
            cache.clear()
        }
        cache[path] = bitmap
        return bitmap
    }
}
