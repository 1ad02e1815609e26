/*
 * Handles an incoming file-transfer request by reading sender and file details from headers,
 * reporting the sender as a peer, and deciding whether to accept. The request is accepted at once
 * when the connection address is in trustedPeers or has a future expiry in sessionApprovedPeers.
 * Otherwise a CompletableDeferred is stored in pendingDecisions under a new request id, and the
 * request is handed to onTransferRequested. The handler then suspends for up to 60 seconds until
 * other code completes that deferred. It answers ACCEPTED with 200, or DECLINED with 403.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.net.URLDecoder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SyncServer.handleTransferRequest(post: PipelineContext<Unit, ApplicationCall>) {
    val rawSenderName = post.context.request.headers["X-Sender-Name"] ?: "Unknown Device"
    val senderName = try {
        URLDecoder.decode(rawSenderName, "UTF-8")
    } catch (e: Exception) { rawSenderName }

    val senderPlatformName = post.context.request.headers["X-Sender-Platform"] ?: "UNKNOWN"
    val senderPlatform = try {
        DevicePlatform.valueOf(senderPlatformName)
    } catch (e: Exception) { DevicePlatform.UNKNOWN }

    // A missing filename header becomes "file", and a name that fails to decode stays raw.
    val rawFileName = post.context.request.headers["X-Filename"] ?: "file"
    val fileName = try {
        URLDecoder.decode(rawFileName, "UTF-8")
    } catch (e: Exception) { rawFileName }

    // A missing or non-numeric size header becomes 0.
    val fileSize = post.context.request.headers["X-Filesize"]?.toLongOrNull() ?: 0L
    val verificationPin = post.context.request.headers["X-Verification-PIN"] ?: "000000"
    val headerHost = post.context.request.headers["X-Sender-Host"]
    val socketAddr = post.context.request.local.remoteAddress
    val senderHost = NetworkUtils.pickBestPeerIpv4(listOf(socketAddr, headerHost))
        ?: NetworkUtils.extractCleanIpv4(socketAddr)
        ?: NetworkUtils.extractCleanIpv4(headerHost)
        ?: socketAddr

    // A missing or non-numeric port header falls back to this server's own port.
    val senderPort = post.context.request.headers["X-Sender-Port"]?.toIntOrNull() ?: this@handleTransferRequest.port

    // Report the sender as a discovered peer
    onPeerDiscovered?.invoke(
        PeerDevice(
            id = "$senderHost:$senderPort",
            name = senderName,
            host = senderHost,
            port = senderPort,
            platform = senderPlatform
        )
    )

    // Auto-accept if the device is trusted OR has an unexpired session approval
    // Trust is decided by the connection's own address, never by sender-supplied headers
    val connectionHost = NetworkUtils.extractCleanIpv4(socketAddr) ?: socketAddr
    // Approval counts only while the stored time is strictly greater than now, so an expiry equal
    // to the current millisecond is already lapsed.
    val sessionExpiry = sessionApprovedPeers[connectionHost]
    val sessionApproved = sessionExpiry != null && sessionExpiry > System.currentTimeMillis()
    if (trustedPeers.contains(connectionHost) || sessionApproved) {
        post.context.respondText("ACCEPTED", status = HttpStatusCode.OK)
        return
    }

    val requestId = "${senderHost}_${System.currentTimeMillis()}"
    // The deferred is registered before the callback runs, so a decision made during
    // onTransferRequested still finds it.
    val deferred = CompletableDeferred<Boolean>()
    pendingDecisions[requestId] = deferred

    val request = IncomingTransferRequest(
        id = requestId,
        senderName = senderName,
        senderPlatform = senderPlatform,
        senderHost = senderHost,
        fileName = fileName,
        fileSize = fileSize,
        verificationPin = verificationPin
    )

    onTransferRequested(request)

    // A timeout yields null and counts as a decline, the same as completing with false.
    val isAccepted = withTimeoutOrNull(60000L) { deferred.await() } ?: false
    // The entry is removed after any outcome, so later lookups by this id find nothing.
    pendingDecisions.remove(requestId)

    if (isAccepted) {
        post.context.respondText("ACCEPTED", status = HttpStatusCode.OK)
    } else {
        post.context.respondText("DECLINED", status = HttpStatusCode.Forbidden)
    }
}
