/*
 * Answers with a JSON list of the shared files that still exist on disk. Each entry gives the
 * file's name and its size in bytes, and the caller is recorded as a web client first.
 */
package com.galtavel.explorer.sync

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun SyncServer.handleSharedFileList(pipeline: PipelineContext<Unit, ApplicationCall>) {
    registerWebClient(pipeline.context.request.local.remoteAddress, pipeline.context.request.headers["User-Agent"])
    val validFiles = activeSharedFiles.filter { it.exists() }
    val json = buildString {
        append("{\"hasFiles\":")
        append(if (validFiles.isNotEmpty()) "true" else "false")
        append(",\"files\":[")
        validFiles.forEachIndexed { idx, f ->
            if (idx > 0) append(",")
            // Only backslash and double quote are escaped, backslash first so that quotes escaped
            // afterwards are not doubled; for example, a"b becomes a\"b.
            val escapedName = f.name.replace("\\", "\\\\").replace("\"", "\\\"")
            append("{\"name\":\"$escapedName\",\"size\":${f.length()}}")
        }
        append("]}")
    }
    pipeline.context.respondText(json, ContentType.Application.Json)
}
