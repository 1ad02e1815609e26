/*
 * Builds a metadata record for one file: a SHA-256 hex digest of its bytes, plus EXIF capture time
 * and camera make and model read with metadata-extractor. extract hashes the file first and then
 * parses EXIF only for existing files with a recognised media extension. A failed EXIF parse
 * leaves those fields null, and a failed hash yields an empty string, so extract itself does not
 * throw for unreadable files. isPhotoOrVideo is true only when the extension is in the media set
 * and the file exists.
 */
package com.galtavel.explorer.model

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale

data class PhotoMetadata(
    val file: File,
    val sha256: String,
    val dateTimeOriginal: Long?,
    val formattedDate: String?,
    val cameraMake: String?,
    val cameraModel: String?,
    val isPhotoOrVideo: Boolean
) {
    companion object {
        fun extract(file: File): PhotoMetadata {
            val sha256 = calculateSha256(file)
            val ext = file.extension.lowercase()
            // The extension is lowercased first, so "IMG.JPG" matches; a name with no dot has an
            // empty extension and is not treated as media.
            val isMedia = ext in setOf("jpg", "jpeg", "heic", "heif", "png", "webp", "dng", "cr2", "nef", "mp4", "mov", "m4v")
            val isExistingMedia = isMedia && file.exists()
            
            var dateTimeOriginal: Long? = null
            var formattedDate: String? = null
            var cameraMake: String? = null
            var cameraModel: String? = null

            if (isExistingMedia) {
                try {
                    val metadata = ImageMetadataReader.readMetadata(file)
                    // Read DateTimeOriginal from SubIFD (exif)
                    val subIfd = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                    val date = subIfd?.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)
                    if (date != null) {
                        dateTimeOriginal = date.time
                        // The pattern has no colons or spaces, so the result can go into a
                        // filename; it is formatted in the JVM default time zone.
                        val sdf = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)
                        formattedDate = sdf.format(date)
                    }

                    // Read camera details from IFD0 (exif)
                    val ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
                    // A missing directory or tag leaves the value null; trim removes padding
                    // around the stored string.
                    cameraMake = ifd0?.getString(ExifIFD0Directory.TAG_MAKE)?.trim()
                    cameraModel = ifd0?.getString(ExifIFD0Directory.TAG_MODEL)?.trim()
                } catch (e: Exception) {
                    // Ignore parse errors
                }
            }

            return PhotoMetadata(
                file = file,
                sha256 = sha256,
                dateTimeOriginal = dateTimeOriginal,
                formattedDate = formattedDate,
                cameraMake = cameraMake,
                cameraModel = cameraModel,
                isPhotoOrVideo = isExistingMedia
            )
        }

        /**
         * Reads in 8 KB chunks so large videos are never held whole in memory; any exception
         * returns an empty string, which callers must treat as having no hash.
         */
        private fun calculateSha256(file: File): String {
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { fis ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (fis.read(buffer).also { read = it } != -1) {
                        digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                digest.digest().joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                ""
            }
        }
    }
}
