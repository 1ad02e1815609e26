/*
 * Serves one shared file over HTTP. The caller is first recorded as a web client. The file is then
 * picked by the optional name query parameter, or else the single activeSharedFile is used. It is
 * sent as an attachment, or a 404 text reply is sent when nothing fits.
 */
package com.galtavel.explorer.sync

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun SyncServer.handleSharedFileDownload(pipeline: PipelineContext<Unit, ApplicationCall>) {
    val remoteAddr = pipeline.context.request.local.remoteAddress
    registerWebClient(remoteAddr, pipeline.context.request.headers["User-Agent"])
    val reqName = pipeline.context.request.queryParameters["name"]
    val file = if (reqName != null) {
        // With a name given, only an existing entry whose name matches exactly is used, and the
        // first match wins among duplicates.
        activeSharedFiles.firstOrNull { it.name == reqName && it.exists() }
    } else {
        activeSharedFile
    }

    // The existence check is repeated because the fallback activeSharedFile was not checked above.
    if (file != null && file.exists()) {
        pipeline.context.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"${file.name}\"")
        // The file is streamed from disk, so its size is not bound by memory.
        pipeline.context.respond(LocalFileContent(file, ContentType.Application.OctetStream))
    } else {
        pipeline.context.respondText("No file currently shared.", status = HttpStatusCode.NotFound)
    }
}
