/*
 * Receives one uploaded file over HTTP and stores it in the download directory. The handler
 * registers the sender, takes a file name, sender name and expected size from request headers, and
 * streams the body into a hidden temp file while reporting throttled progress. It then asks
 * PhotoDeduplicator where the bytes belong, and either renames the temp file into place or
 * discards it in favour of an existing file. The server is told about the resulting item before
 * the client gets "OK", and progress callbacks are skipped when onTransferProgress is null.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DeduplicationResult
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.PhotoDeduplicator
import com.galtavel.explorer.model.TransferProgress
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PipelineContext<Unit, ApplicationCall>.receiveUpload(server: SyncServer) {
    val remoteAddress = context.request.local.remoteAddress
    val userAgent = context.request.headers[HttpHeaders.UserAgent]
    server.registerWebClient(remoteAddress, userAgent, context.request.headers["X-Sender-Name"])
    
    val rawFilename = context.request.headers["X-Filename"] ?: ("download_" + System.currentTimeMillis())
    // Decode percent-encoded names; fall back to the raw header if decoding fails
    val safeFileRaw = try { java.net.URLDecoder.decode(rawFilename, "UTF-8") } catch (e: Exception) { rawFilename }
    // Backslashes become slashes so only the last path segment survives, so "..\\photos/a.jpg"
    // gives "a.jpg" and the file stays inside dir. A name that is blank after trimming falls back
    // to a timestamped name.
    val safeFileName = safeFileRaw.replace("\\", "/").substringAfterLast("/").trim().ifEmpty { "download_" + System.currentTimeMillis() }
    
    val rawSenderName = context.request.headers["X-Sender-Name"] ?: "Device"
    val senderName = try { java.net.URLDecoder.decode(rawSenderName, "UTF-8") } catch (e: Exception) { rawSenderName }
    
    // X-Filesize wins over Content-Length. When neither parses, the total is 0, and progress
    // consumers receive that value as it is.
    val totalSize = context.request.headers["X-Filesize"]?.toLongOrNull() ?: context.request.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L

    val dir = File(server.downloadDirProvider())
    if (!dir.exists()) dir.mkdirs()
    
    server.onTransferProgress?.invoke(TransferProgress(safeFileName, 0L, totalSize, errorMessage = "Receiving from $senderName..."))
    
    // The upload is written under a dot-prefixed temp name first, so a partial transfer never
    // appears under the real name. Each upload gets its own temp file, even within one millisecond.
    val tempFile = File.createTempFile(".transfer_", ".tmp", dir)
    val channel = context.receiveChannel()
    var totalBytesCopied = 0L
    var lastProgressTime = 0L

    try {
        withContext(Dispatchers.IO) {
            FileOutputStream(tempFile).use { output ->
                val buffer = ByteArray(256 * 1024)
                var bytesRead: Int
                
                // readAvailable returns -1 only at end of stream. A read of 0 bytes is skipped
                // without writing.
                while (channel.readAvailable(buffer).also { bytesRead = it } != -1) {
                    if (bytesRead > 0) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesCopied += bytesRead
                        val now = System.currentTimeMillis()
                        // Progress is sent at most about every 100 ms. Because lastProgressTime
                        // starts at 0, the first non-empty chunk always reports.
                        if (now - lastProgressTime > 100) {
                            server.onTransferProgress?.invoke(TransferProgress(safeFileName, totalBytesCopied, totalSize, errorMessage = "Receiving from $senderName"))
                            lastProgressTime = now
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // On a failed stream, the partial temp file is removed and an error progress is sent. The
        // exception is then rethrown, so Ktor still sees the failure and no file is reported as
        // received.
        tempFile.delete()
        server.onTransferProgress?.invoke(TransferProgress(safeFileName, totalBytesCopied, totalSize, isError = true, errorMessage = "Transfer interrupted: ${e.localizedMessage ?: e.message}"))
        throw e
    }

    // A temp file that cannot take its final name is removed, and the upload fails instead of
    // reporting a file that is not there.
    fun moveTempTo(target: File) {
        if (!tempFile.renameTo(target)) {
            tempFile.delete()
            server.onTransferProgress?.invoke(TransferProgress(safeFileName, totalBytesCopied, totalSize, isError = true, errorMessage = "Could not save ${target.name}"))
            throw java.io.IOException("Could not save ${target.name}")
        }
    }

    val finalItem = withContext(Dispatchers.IO) {
        // The resolver receives the completed temp file along with the cleaned name and sender.
        // Only UniqueFile and NameCollision keep the upload. The two duplicate cases delete it and
        // return the existing file instead, with a suffix on its display name. That suffix changes
        // only FileItem's name; its path still points at the existing file.
        when (val result = PhotoDeduplicator.resolveDestination(tempFile, dir, safeFileName, senderName)) {
            is DeduplicationResult.UniqueFile -> {
                moveTempTo(result.targetFile)
                FileItem(result.targetFile.absolutePath, result.targetFile.name, result.targetFile.absolutePath, result.targetFile.length(), result.targetFile.lastModified())
            }
            is DeduplicationResult.NameCollision -> {
                moveTempTo(result.resolvedFile)
                FileItem(result.resolvedFile.absolutePath, result.resolvedFile.name, result.resolvedFile.absolutePath, result.resolvedFile.length(), result.resolvedFile.lastModified())
            }
            is DeduplicationResult.ExactDuplicate -> {
                tempFile.delete()
                FileItem(result.existingFile.absolutePath, result.existingFile.name + " (Duplicate Skipped)", result.existingFile.absolutePath, result.existingFile.length(), result.existingFile.lastModified())
            }
            is DeduplicationResult.ConvertedFormatDuplicate -> {
                tempFile.delete()
                FileItem(result.existingFile.absolutePath, result.existingFile.name + " (" + result.reason + ")", result.existingFile.absolutePath, result.existingFile.length(), result.existingFile.lastModified())
            }
        }
    }

    server.onFileReceived(finalItem)
    // Both the done and total counts use finalItem's size. The last report therefore reads as
    // complete even when the header size differed or the upload was skipped as a duplicate.
    server.onTransferProgress?.invoke(TransferProgress(finalItem.name, finalItem.size, finalItem.size, true, errorMessage = "Received from $senderName"))
    
    context.respondText("OK", status = HttpStatusCode.OK)
}
