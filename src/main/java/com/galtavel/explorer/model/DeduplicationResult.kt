/*
 * Sealed set of outcomes for placing a file: unique, exact duplicate, converted-format duplicate,
 * or name collision; the latter two also carry a reason string.
 */
package com.galtavel.explorer.model

import java.io.File

sealed class DeduplicationResult {
    data class UniqueFile(val targetFile: File) : DeduplicationResult()
    data class ExactDuplicate(val existingFile: File) : DeduplicationResult()
    data class ConvertedFormatDuplicate(val existingFile: File, val reason: String) : DeduplicationResult()
    data class NameCollision(val resolvedFile: File, val reason: String) : DeduplicationResult()
}
