/*
 * Copies an incoming byte channel into a staging file in 64 KB chunks and reports progress to
 * onTransferProgress. The byte count and the time of the last report are held in Ref.LongRef
 * objects owned by the caller, so the caller sees the final values once this returns.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.TransferProgress

import io.ktor.utils.io.ByteReadChannel

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

suspend fun SyncServer.receiveToStagingFile(
    stagingFile: File,
    channel: ByteReadChannel,
    bytesReceived: Ref.LongRef,
    lastProgressUpdateMs: Ref.LongRef,
    originalFileName: String,
    totalBytes: Long,
    senderName: String
) {
    FileOutputStream(stagingFile).use { fos ->
        val buffer = ByteArray(64 * 1024)
        while (!channel.isClosedForRead) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            // A read of zero or less ends the copy, even if the channel is not yet marked closed.
            if (read <= 0) break
            fos.write(buffer, 0, read)
            bytesReceived.element += read
            val now = System.currentTimeMillis()
            // Report progress at most once every 150 ms
            if (now - lastProgressUpdateMs.element > 150L) {
                lastProgressUpdateMs.element = now
                // When totalBytes is zero or less, the bytes received so far are sent as the
                // total, so the report shows a full transfer; the status text travels in
                // errorMessage.
                onTransferProgress?.invoke(
                    TransferProgress(
                        fileName = originalFileName,
                        bytesTransferred = bytesReceived.element,
                        totalBytes = if (totalBytes > 0L) totalBytes else bytesReceived.element,
                        errorMessage = "Receiving from $senderName..."
                    )
                )
            }
        }
        fos.flush()
    }
}
