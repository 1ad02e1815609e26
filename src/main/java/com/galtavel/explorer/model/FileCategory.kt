/*
 * Sorts file extensions into display categories, each with a user-facing label.
 */
package com.galtavel.explorer.model

enum class FileCategory(val label: String) {
    /**
     * fromExtension never returns ALL.
     */
    ALL("All"),
    DOCUMENTS("Documents"),
    IMAGES("Images"),
    VIDEOS("Videos"),
    AUDIO("Audio"),
    ARCHIVES("Archives"),
    APPS("Installers"),
    OTHER("Other");

    companion object {
        fun fromExtension(ext: String): FileCategory {
            // The match ignores case but expects no leading dot, so "PDF" gives DOCUMENTS while
            // ".pdf" and an empty string give OTHER.
            return when (ext.lowercase()) {
                "txt", "doc", "docx", "pdf", "rtf",
                "ppt", "pptx", "xls", "xlsx", "csv", "epub",
                "webloc", "url", "links" -> DOCUMENTS
                "jpg", "jpeg", "png", "gif", "bmp", "webp", "svg",
                "heic", "tiff" -> IMAGES
                "mp4", "mkv", "avi", "mov", "flv", "webm",
                "m4v" -> VIDEOS
                "mp3", "wav", "ogg", "flac", "aac", "wma",
                "m4a" -> AUDIO
                "zip", "rar", "7z", "tar", "gz", "bz2" -> ARCHIVES
                "apk", "aab", "deb", "dmg", "app", "pkg" -> APPS
                else -> OTHER
            }
        }
    }
}
