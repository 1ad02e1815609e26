/*
 * Sends files and registration notices to LAN peers by writing HTTP/1.1 requests by hand over raw
 * sockets. registerWithPeer announces this device's name, platform and address to a peer. sendFile
 * works in two steps. First, a metadata request carrying a PIN waits for the receiver's decision.
 * Then, on approval, the bytes are streamed over a second connection, and each stage is reported
 * through onProgress. Candidate hosts are tried in order, but only a failed connect moves on to
 * the next one; once a socket opens, that host's outcome is the result of the whole call.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.Socket
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * senderName and senderPlatform go out as headers on every request. The name is URL-encoded first,
 * so "My Phone" is sent as "My+Phone".
 */
class SyncClient(
    private val senderName: String,
    private val senderPlatform: DevicePlatform,
) {
    /**
     * Returns true only when the peer's first response line contains "200". Any exception yields
     * false. myPort is advertised as X-Sender-Port so the peer knows where to reach this device.
     */
    suspend fun registerWithPeer(
        host: String,
        port: Int,
        myPort: Int = 8922
    ): Boolean = withContext(Dispatchers.IO) {
        // A host that does not yield a clean IPv4 address fails at once, without touching the
        // network.
        val cleanHost = NetworkUtils.extractCleanIpv4(host) ?: return@withContext false
        var socket: Socket? = null
        var success = false
        try {
            socket = NetworkUtils.openLanSocket(cleanHost, port, 3_000)
            // The read timeout bounds the readLine below, so a silent peer cannot hang the
            // coroutine.
            socket.soTimeout = 4_000
            
            val encodedName = URLEncoder.encode(senderName, "UTF-8")
            val myIp = NetworkUtils.getLocalIpAddress()
            val request = buildString {
                append("POST /peer/register HTTP/1.1\r\n")
                append("Host: $cleanHost:$port\r\n")
                append("X-Sender-Name: $encodedName\r\n")
                append("X-Sender-Platform: ${senderPlatform.name}\r\n")
                append("X-Sender-Host: $myIp\r\n")
                append("X-Sender-Port: $myPort\r\n")
                append("Content-Length: 0\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            socket.getOutputStream().apply {
                write(request.toByteArray(Charsets.UTF_8))
                flush()
            }
            // Only the status line is read. On EOF readLine gives null, which becomes "" and so
            // false. The match is a substring test, so "HTTP/1.1 200 OK" passes.
            val token = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
            success = token.contains("200")
        } catch (_: Exception) {
            // Best effort
        } finally {
            // The socket is closed on every path, and close errors are ignored.
            try { socket?.close() } catch (_: Exception) {}
        }
        success
    }

    /**
     * Returns true on success. Every failure path reports an error TransferProgress and returns
     * false.
     */
    suspend fun sendFile(
        peer: PeerDevice,
        file: File,
        onProgress: (TransferProgress) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Web targets are recognised by an id suffix or a name marker. No bytes are sent: the file
        // is reported complete at once and the call returns true.
        val isWebTarget = peer.id.endsWith(":web") || peer.name.contains("(Web)")

        if (isWebTarget) {
            onProgress(
                TransferProgress(
                    file.name,
                    file.length(),
                    file.length(),
                    true,
                    false,
                    "File staged for ${peer.name}! Please download in Safari."
                )
            )
            return@withContext true
        }

        if (!file.exists()) {
            onProgress(
                TransferProgress(
                    file.name,
                    0L,
                    0L,
                    false,
                    true,
                    "File not found: ${file.name}",
                )
            )
            return@withContext false
        }

        val totalBytes = file.length()
        // nextInt(900000) yields 0..899999, so the PIN always has six digits, 100000..999999. A
        // draw of 42 gives "100042".
        val verificationPin = (100000 + SecureRandom().nextInt(900000)).toString()

        // peer.host comes first, then the extra candidates. Duplicates are removed both before and
        // after cleaning, because different raw strings can clean to the same IP. Unparseable
        // entries are dropped.
        val candidateIps = (listOf(peer.host) + peer.candidateHosts)
            .distinct()
            .mapNotNull { NetworkUtils.extractCleanIpv4(it) }
            .distinct()

        val bestIp = NetworkUtils.pickBestPeerIpv4(candidateIps)
        // The preferred IP is tried first, then the rest in their original order. If nothing
        // cleaned to an IPv4 address, the trimmed raw peer.host is the only attempt.
        val hostsToAttempt = bestIp?.let { preferred ->
            listOf(preferred) + candidateIps.filter { it != preferred }
        } ?: candidateIps.ifEmpty { listOf(peer.host.trim()) }

        onProgress(
            TransferProgress(
                file.name,
                0L,
                totalBytes,
                false,
                false,
                "Waiting for ${peer.name} to accept (PIN: $verificationPin)..."
            )
        )

        // Holds only connection failures; the unreachable message at the end uses it.
        var lastAuthError: Exception? = null
        val encodedSenderName = URLEncoder.encode(senderName, "UTF-8")
        val encodedFileName = URLEncoder.encode(file.name, "UTF-8")
        val myHost = NetworkUtils.getLocalIpAddress()
        // Fixed here, unlike registerWithPeer, where the advertised port is a parameter.
        val myWebServerPort = 8922

        // Each connect failure records the error and tries the next host. After a successful
        // connect, return@withContext ends the function whatever happens on that host.
        for (targetHost in hostsToAttempt) {
            val socket = try {
                NetworkUtils.openLanSocket(targetHost, peer.port, 6_000)
            } catch (e: Exception) {
                lastAuthError = e
                continue
            }

            return@withContext try {
                // Long timeout while the receiver accepts or declines the request
                socket.soTimeout = 65_000
                
                // Send Auth Request with Metadata Headers
                val authRequest = buildString {
                    append("POST /auth/request HTTP/1.1\r\n")
                    append("Host: $targetHost:${peer.port}\r\n")
                    append("X-Sender-Name: $encodedSenderName\r\n")
                    append("X-Sender-Platform: ${senderPlatform.name}\r\n")
                    append("X-Sender-Host: $myHost\r\n")
                    append("X-Sender-Port: $myWebServerPort\r\n")
                    append("X-Filename: $encodedFileName\r\n")
                    append("X-Filesize: $totalBytes\r\n")
                    append("X-Verification-PIN: $verificationPin\r\n")
                    append("Content-Length: 0\r\n")
                    append("Connection: close\r\n")
                    append("\r\n")
                }

                // Written unbuffered and flushed, so the whole header reaches the peer before this
                // thread blocks reading the approval.
                val outUnbuffered = socket.getOutputStream()
                outUnbuffered.write(authRequest.toByteArray(Charsets.UTF_8))
                outUnbuffered.flush()

                // Wait for request approval
                val authStatus = readHttpResponseStatusCode(socket)
                // The auth connection is done once its status is read. The payload goes over a
                // fresh socket.
                try {
                    socket.close()
                } catch (_: Exception) {}

                // 403 means the receiver declined. Any other non-200 value fails too, including -1
                // for a missing or malformed status line.
                if (authStatus != 200) {
                    val errMsg = if (authStatus == 403) {
                        "Transfer declined by ${peer.name}"
                    } else {
                        "Authorization failed or timed out (HTTP $authStatus)"
                    }
                    onProgress(
                        TransferProgress(
                            file.name,
                            0L,
                            totalBytes,
                            false,
                            true,
                            errMsg
                        )
                    )
                    return@withContext false
                }

                // Signals approval with zero bytes sent and the remaining fields left at their
                // defaults.
                onProgress(
                    TransferProgress(
                        file.name,
                        0L,
                        totalBytes,
                    )
                )

                // Open new socket to send binary payload
                val transferSocket = NetworkUtils.openLanSocket(targetHost, peer.port, 8_000)
                try {
                    transferSocket.soTimeout = 60_000
                    transferSocket.sendBufferSize = 256 * 1024

                    val request = buildString {
                        append("POST /transfer HTTP/1.1\r\n")
                        append("Host: $targetHost:${peer.port}\r\n")
                        append("Content-Type: application/octet-stream\r\n")
                        append("Content-Length: $totalBytes\r\n")
                        append("X-Filename: $encodedFileName\r\n")
                        append("X-Filesize: $totalBytes\r\n")
                        append("X-Sender-Name: $encodedSenderName\r\n")
                        append("X-Sender-Host: $myHost\r\n")
                        append("Connection: close\r\n")
                        append("\r\n")
                    }

                    // The header is flushed through the buffer before the body, so it precedes the
                    // file bytes on the wire.
                    val out = BufferedOutputStream(transferSocket.getOutputStream(), 65_536)
                    out.write(request.toByteArray(Charsets.UTF_8))
                    out.flush()

                    var bytesTransferred = 0L
                    var lastProgressEmitMs = 0L
                    val buffer = ByteArray(65_536)
                    BufferedInputStream(FileInputStream(file), 65_536).use { input ->
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of file. With a non-empty buffer it does not
                            // return 0, so the loop ends only at EOF.
                            if (read <= 0) break
                            out.write(buffer, 0, read)
                            bytesTransferred += read
                            val now = System.currentTimeMillis()
                            // Progress is throttled to one update per 80 ms, plus the final chunk.
                            // lastProgressEmitMs starts at 0, so the first chunk always reports.
                            // Example: for 200 KiB read in 64 KiB chunks within 80 ms, updates
                            // come at 64 KiB and, if the sizes match, at 200 KiB.
                            if (now - lastProgressEmitMs >= 80L || bytesTransferred == totalBytes) {
                                lastProgressEmitMs = now
                                onProgress(
                                    TransferProgress(
                                        file.name,
                                        bytesTransferred,
                                        totalBytes,
                                    )
                                )
                            }
                        }
                    }
                    // Pushes any bytes still buffered before waiting on the response, otherwise
                    // the peer would never see the full body.
                    out.flush()
                    val transferStatus = readHttpResponseStatusCode(transferSocket)
                    // Any status outside 2xx, including -1, is reported together with how many
                    // bytes were already written.
                    if (transferStatus !in 200..299) {
                        onProgress(
                            TransferProgress(
                                file.name,
                                bytesTransferred,
                                totalBytes,
                                false,
                                true,
                                "Transfer failed with HTTP $transferStatus",
                            )
                        )
                        return@withContext false
                    }
                    onProgress(
                        TransferProgress(
                            file.name,
                            totalBytes,
                            totalBytes,
                            true,
                        )
                    )
                    true
                } finally {
                    // The transfer socket is closed on success, on an HTTP failure and on an
                    // exception alike.
                    try {
                        transferSocket.close()
                    } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                // Covers write errors, timeouts and a failed second connect after approval. The
                // auth socket may already be closed, and no other host is tried.
                try {
                    socket.close()
                } catch (_: Exception) {}
                onProgress(
                    TransferProgress(
                        file.name,
                        0L,
                        totalBytes,
                        false,
                        true,
                        e.message ?: "Transfer failed",
                    )
                )
                false
            }
        }

        // Reached only when no host accepted a connection. The message names the first host
        // attempted and the last connect error.
        onProgress(
            TransferProgress(
                file.name,
                0L,
                totalBytes,
                false,
                true,
                "Cannot reach ${peer.name} (${hostsToAttempt.firstOrNull()}:${peer.port}): ${lastAuthError?.message ?: "Host unreachable"}",
            )
        )
        false
    }

    /**
     * Reads one line and parses its second space-separated token. "HTTP/1.1 403 Forbidden" gives
     * 403, while EOF or a line like "garbage" gives -1.
     */
    private fun readHttpResponseStatusCode(socket: Socket): Int {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val statusLine = reader.readLine() ?: return -1
        return statusLine.trim().split(" ").getOrNull(1)?.toIntOrNull() ?: -1
    }
}
