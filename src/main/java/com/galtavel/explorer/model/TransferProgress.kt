/*
 * Snapshot of one file transfer's progress and outcome.
 */
package com.galtavel.explorer.model

data class TransferProgress(
    val fileName: String,
    val bytesTransferred: Long,
    val totalBytes: Long,
    val isCompleted: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Clamped to 0..1; 50 of 200 bytes gives 0.25, and a zero total gives 0.
     */
    val percentage: Float
        get() = if (totalBytes > 0) (bytesTransferred.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
}
