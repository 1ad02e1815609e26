/*
 * Handles a peer announcement request by working out the peer's host from the connection address
 * and the X-Sender-Host header. It then reads the name, platform and port from headers, falling
 * back to a default for each one that is missing or invalid. It passes one PeerDevice to
 * onPeerDiscovered when that callback is set, then replies OK.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.net.URLDecoder

internal suspend fun SyncServer.handlePeerDiscovery(post: PipelineContext<Unit, ApplicationCall>) {
    val headerHost = post.context.request.headers["X-Sender-Host"]
    val socketAddr = post.context.request.local.remoteAddress
    // The NetworkUtils helpers are tried in order over both address sources; if every one yields
    // null, the raw socket address string becomes the host.
    val peerHost = NetworkUtils.pickBestPeerIpv4(listOf(socketAddr, headerHost))
        ?: NetworkUtils.extractCleanIpv4(socketAddr)
        ?: NetworkUtils.extractCleanIpv4(headerHost)
        ?: socketAddr

    val rawPeerName = post.context.request.headers["X-Sender-Name"] ?: "Device ($peerHost)"
    // A name that fails URL decoding is kept as received instead of failing the request.
    val peerName = try {
        URLDecoder.decode(rawPeerName, "UTF-8")
    } catch (e: Exception) { rawPeerName }

    val peerPlatformName = post.context.request.headers["X-Sender-Platform"] ?: "UNKNOWN"
    val peerPlatform = try {
        // valueOf accepts only an exact constant name, so any other value, such as a lowercase
        // spelling, becomes UNKNOWN.
        DevicePlatform.valueOf(peerPlatformName)
    } catch (e: Exception) { DevicePlatform.UNKNOWN }

    val peerPort = post.context.request.headers["X-Sender-Port"]?.toIntOrNull() ?: this@handlePeerDiscovery.port

    // candidateHosts drops null results and duplicates, so it holds zero to two addresses.
    onPeerDiscovered?.invoke(
        PeerDevice(
            id = "$peerHost:$peerPort",
            name = peerName,
            host = peerHost,
            port = peerPort,
            platform = peerPlatform,
            candidateHosts = listOfNotNull(
                NetworkUtils.extractCleanIpv4(socketAddr),
                NetworkUtils.extractCleanIpv4(headerHost)
            ).distinct()
        )
    )
    // The reply is sent even when no discovery callback is set.
    post.context.respondText("OK", status = HttpStatusCode.OK)
}
