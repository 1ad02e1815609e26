package com.galtavel.explorer.model

import java.io.File
import kotlin.math.abs

object PhotoDeduplicator {

    /**
     * Resolves where an incoming photo/video file should be stored,
     * preserving the original filename and automatically consolidating format variations
     * (e.g. matching .jpg and .heic of the same photo captured within 1.5 seconds),
     * while safely preserving distinct files that share the same filename.
     */
    fun resolveDestination(
        incomingFile: File,
        targetDir: File,
        desiredFileName: String = incomingFile.name,
        senderDeviceName: String = "Device"
    ): DeduplicationResult {
        if (!targetDir.exists()) targetDir.mkdirs()

        // 1. Sanitise desiredFileName (strip path fragments and temporary prefixes)
        var cleanName = desiredFileName.replace("\\", "/").substringAfterLast("/").removePrefix(".")
        if (cleanName.startsWith("staging_") || cleanName.startsWith("transfer_")) {
            // Drops two underscore-separated segments, e.g. "staging_42_IMG.jpg" becomes
            // "IMG.jpg".
            cleanName = cleanName.substringAfter("_").substringAfter("_")
        }
        if (cleanName.isEmpty()) cleanName = "download_${System.currentTimeMillis()}"

        // Without a dot, baseName is the whole name and ext is empty, so no counterpart lookup
        // happens.
        val baseName = cleanName.substringBeforeLast('.')
        val ext = cleanName.substringAfterLast('.', "").lowercase()
        
        val directTarget = File(targetDir, cleanName)
        // Extracted only when a comparison is actually needed
        val incomingMeta by lazy { PhotoMetadata.extract(incomingFile) }

        // 2. Format conversion / duplicate adjustment scan
        // Check if a file with the same base name but a different but compatible extension exists.
        // A .heic looks for a .jpg first, then a .jpeg.
        val counterpartExt = when (ext) {
            "heic" -> if (File(targetDir, "$baseName.jpg").exists()) "jpg" else "jpeg"
            "jpg" -> "heic"
            "jpeg" -> "heic"
            else -> null
        }

        if (counterpartExt != null) {
            val counterpartFile = File(targetDir, "$baseName.$counterpartExt")
            // Comparing canonical paths keeps a file that is already in place from matching
            // itself.
            if (counterpartFile.exists() && counterpartFile.canonicalPath != incomingFile.canonicalPath) {
                val counterpartMeta = PhotoMetadata.extract(counterpartFile)
                // A matching counterpart wins before any same-name check, so the incoming file is
                // not stored at all.
                if (isSamePhotoByExif(incomingMeta, counterpartMeta)) {
                    return DeduplicationResult.ConvertedFormatDuplicate(
                        existingFile = counterpartFile,
                        reason = "Identical photo already backed up as .$counterpartExt"
                    )
                }
            }
        }

        // 3. Name collision / exact match resolution
        if (directTarget.exists() && directTarget.canonicalPath != incomingFile.canonicalPath) {
            val existingMeta = PhotoMetadata.extract(directTarget)

            // Case A: Exact Binary Match
            if (incomingMeta.sha256.isNotBlank() && incomingMeta.sha256 == existingMeta.sha256) {
                return DeduplicationResult.ExactDuplicate(directTarget)
            }

            // Case B: Format match (EXIF DateTimeOriginal and Model)
            if (isSamePhotoByExif(incomingMeta, existingMeta)) {
                return DeduplicationResult.ExactDuplicate(directTarget)
            }

            // Case C: Distinct file (different metadata but same filename)
            // Generate a conflict-free name: baseName_SUFFIX.ext, then baseName_SUFFIX_N.ext,
            // where SUFFIX is the capture date or, failing that, the sender device name
            val cleanDevice = senderDeviceName.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(12)
            // E.g. device "My Phone #2" gives "My_Phone__2" (non-alphanumerics become "_", at most
            // 12 chars).
            val dateSuffix = incomingMeta.formattedDate ?: cleanDevice
            
            var altFile = File(targetDir, "${baseName}_${dateSuffix}.$ext")
            var suffixCounter = 1
            // Tries baseName_SUFFIX first, then _1, _2, and so on; it stops at the first free name
            // or at the incoming file's own path.
            while (altFile.exists() && altFile.canonicalPath != incomingFile.canonicalPath) {
                altFile = File(targetDir, "${baseName}_${dateSuffix}_$suffixCounter.$ext")
                suffixCounter++
            }

            return DeduplicationResult.NameCollision(
                resolvedFile = altFile,
                reason = "Preserved distinct file: Renamed to avoid overwriting existing $cleanName"
            )
        }

        // 4. Unique name, new file
        return DeduplicationResult.UniqueFile(directTarget)
    }

    /**
     * Compares two files by their capture DateTimeOriginal.
     * Tolerates a difference of up to 1.5 seconds, and when both have camera models,
     * requires the model or the make to match.
     */
    private fun isSamePhotoByExif(metaA: PhotoMetadata, metaB: PhotoMetadata): Boolean {
        // Both files must exist and have a media extension.
        if (!metaA.isPhotoOrVideo || !metaB.isPhotoOrVideo) return false
        
        // Without DateTimeOriginal on either side, files are never treated as the same photo.
        val timeA = metaA.dateTimeOriginal ?: return false
        val timeB = metaB.dateTimeOriginal ?: return false
        
        // Match within 1.5 seconds
        val timeMatches = abs(timeA - timeB) <= 1500L
        
        // If both have camera models, the model or the make must match
        val modelMatches = if (metaA.cameraModel != null && metaB.cameraModel != null) {
            // Make is compared only when the models differ; if either model is missing, the camera
            // is not checked at all.
            metaA.cameraModel.equals(metaB.cameraModel, ignoreCase = true) ||
            (metaA.cameraMake != null && metaA.cameraMake.equals(metaB.cameraMake, ignoreCase = true))
        } else {
            true
        }
        
        return timeMatches && modelMatches
    }
}
