/*
 * Models one listed file as an immutable value with derived display properties: a lowercase
 * extension, a readable size and a recency bucket measured against the current clock. The
 * companion builds an item from a java.io.File, using the absolute path as both id and path, and
 * shares the size formatter.
 */
package com.galtavel.explorer.model

import kotlin.math.log10
import kotlin.math.pow

/** Domain model for a file shown in the list (no Compose/Android types). */
data class FileItem(
    val id: String,
    val name: String,
    val path: String,
    val size: Long,
    val lastModified: Long,
    val isDirectory: Boolean = false,
    val isProtected: Boolean = false,
    val source: DownloadSource = DownloadSource.SystemDownload,
    val category: FileCategory = FileCategory.fromExtension(name.substringAfterLast('.', "")),
) {
    /**
     * A name without a dot also yields "", since substringAfterLast returns its default.
     */
    val extension: String
        get() = if (isDirectory) "" else name.substringAfterLast('.', "").lowercase()

    val formattedSize: String
        get() = formatFileSize(size)

    /**
     * Recomputed on every read, so the same item can move to a later bucket as time passes.
     */
    val timeBucket: TimeBucket
        get() {
            val now = System.currentTimeMillis()
            val diffMs = now - lastModified
            val minutes = diffMs / 60_000
            val hours = minutes / 60
            val days = hours / 24
            // Checks run in order on truncated values: 47 hours gives days 1, so YESTERDAY; a
            // future timestamp goes negative and lands in JUST_NOW.
            return when {
                minutes < 30 -> TimeBucket.JUST_NOW
                hours < 24 -> TimeBucket.TODAY
                days < 2 -> TimeBucket.YESTERDAY
                days < 7 -> TimeBucket.THIS_WEEK
                else -> TimeBucket.OLDER
            }
        }

    companion object {
        fun fromFile(file: java.io.File): FileItem =
            FileItem(
                id = file.absolutePath,
                name = file.name,
                path = file.absolutePath,
                size = file.length(),
                lastModified = file.lastModified(),
                isDirectory = file.isDirectory,
            )

        fun formatFileSize(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // This is the floor of log base 1024: 1536 bytes gives about 1.06, so 1, and 1536 /
            // 1024 = 1.5 prints "1.5 KB".
            val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
            val value = bytes / 1024.0.pow(digitGroups.toDouble())
            // Locale.US keeps the decimal separator a dot.
            return String.format(java.util.Locale.US, "%.1f %s", value, units[digitGroups.coerceIn(0, units.size - 1)])
        }
    }
}
