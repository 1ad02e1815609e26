/*
 * Runs an embedded Ktor CIO HTTP server that lets other devices and browsers read this device's
 * info, register as peers, request and send transfers, and download or list the files being
 * shared. The class keeps the state that the routes and the app share: the shared-file list, a
 * six-digit PIN, trusted and session-approved hosts, and pending accept or decline decisions keyed
 * by request id. start must run before anything is served, and stop clears the engine so start can
 * run again. regeneratePin also wipes both sets of approved hosts.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred

/**
 * The callbacks tell the app about received files, transfer requests, discovered peers and
 * progress; the last two may be null and are then skipped.
 */
class SyncServer(
    val port: Int = 8922,
    var deviceName: String,
    val platform: DevicePlatform,
    internal val downloadDirProvider: () -> String,
    internal val onFileReceived: (FileItem) -> Unit,
    internal val onTransferRequested: (IncomingTransferRequest) -> Unit,
    internal val onPeerDiscovered: ((PeerDevice) -> Unit)? = null,
    internal val onTransferProgress: ((TransferProgress) -> Unit)? = null
) {
    /**
     * Null means no server is running; start checks this so the port is not bound twice.
     */
    private var engine: ApplicationEngine? = null
    
    // Files currently shared with peers
    val activeSharedFiles = CopyOnWriteArrayList<File>()

    // Last shared file; setting null clears the list, setting a file adds it if not yet shared
    var activeSharedFile: File?
        get() = activeSharedFiles.lastOrNull()
        set(value) {
            // Null clears every shared file, not only the one the getter returns.
            if (value == null) {
                activeSharedFiles.clear()
            } else {
                // The check keeps duplicates out, but re-setting a file already in the list does
                // not move it to the end: with [a, b], setting a leaves the getter returning b.
                if (!activeSharedFiles.contains(value)) {
                    activeSharedFiles.add(value)
                }
            }
        }

    // Random 6-digit PIN to prevent unauthorized transfers
    var devicePin: String = generateRandomPin()
        /**
         * Only regeneratePin can replace the PIN from outside the initializer.
         */
        private set

    // Pending user decisions on incoming transfers, keyed by request id
    internal val pendingDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    // Peers (IP or hostname) the user has marked as trusted
    internal val trustedPeers = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    // Temporarily approved senders for this session
    internal val sessionApprovedPeers = ConcurrentHashMap<String, Long>() // Expiry timestamp per host

    /**
     * Asked of NetworkUtils on each read, so it follows network changes instead of being cached.
     */
    val localIpAddress: String
        get() = NetworkUtils.getLocalIpAddress()

    /**
     * Returns the full standard browser HTTP address for web-based sharing
     */
    val shareUrl: String
        get() = "http://$localIpAddress:$port/"

    /**
     * Generates a new authentication PIN
     */
    fun regeneratePin(): String {
        devicePin = generateRandomPin()
        // Reset authorized peers since old credentials are cleared
        trustedPeers.clear()
        // Hosts approved under the old PIN must be trusted or approved again.
        sessionApprovedPeers.clear()
        return devicePin
    }

    /**
     * Marks a device as always trusted for future transfers
     */
    fun trustPeer(peerHost: String) {
        trustedPeers.add(peerHost)
    }

    /**
     * Approves the pending transfer request
     */
    fun acceptTransfer(requestId: String, senderHost: String? = null) {
        // The expiry is an absolute time in milliseconds: approval at t = 1,000,000 expires at
        // 1,600,000, which is 600,000 ms later.
        if (senderHost != null) {
            // Temporarily authorize this host for 10 minutes
            sessionApprovedPeers[senderHost] = System.currentTimeMillis() + 10 * 60 * 1000
        }
        // An unknown id does nothing, and a deferred that is already completed keeps its first
        // result.
        pendingDecisions[requestId]?.complete(true)
    }

    fun declineTransfer(requestId: String, senderHost: String? = null) {
        if (senderHost != null) {
            // Revoke session approval if it was active
            sessionApprovedPeers.remove(senderHost)
        }
        // The waiter receives false, the same deferred that acceptTransfer would complete with
        // true.
        pendingDecisions[requestId]?.complete(false)
    }

    /**
     * Reports web-based clients (browsers on other devices) as discovered peers
     * when they interact with our server.
     */
    internal fun registerWebClient(remoteAddress: String?, userAgent: String?, explicitSenderName: String? = null) {
        // Callers whose address yields no IPv4 form are not reported.
        val cleanIp = NetworkUtils.extractCleanIpv4(remoteAddress) ?: return
        // Loopback and this machine's own addresses are skipped so the server never reports itself
        // as a peer.
        if (cleanIp == "127.0.0.1" || cleanIp.startsWith("127.") || NetworkUtils.getAllLocalIpAddresses().contains(cleanIp)) return
        
        val uaLower = userAgent?.lowercase() ?: ""
        // Order matters: iPhone user agents contain "mac os" and Android ones contain "linux", so
        // the more specific checks come first.
        val detectedPlatform = when {
            uaLower.contains("iphone") || uaLower.contains("ipad") || uaLower.contains("ipod") || uaLower.contains("ios") -> DevicePlatform.IOS
            uaLower.contains("android") -> DevicePlatform.ANDROID
            uaLower.contains("macintosh") || uaLower.contains("mac os") -> DevicePlatform.MAC
            uaLower.contains("windows") -> DevicePlatform.WINDOWS
            uaLower.contains("linux") -> DevicePlatform.LINUX
            else -> DevicePlatform.UNKNOWN
        }
        
        // A sender name of "Device" counts as absent, so "Device" with an Android agent gives
        // "Android (Web)".
        val detectedName = when {
            !explicitSenderName.isNullOrBlank() && explicitSenderName != "Device" -> "$explicitSenderName (Web)"
            uaLower.contains("iphone") -> "iPhone (Web)"
            uaLower.contains("ipad") -> "iPad (Web)"
            uaLower.contains("android") -> "Android (Web)"
            uaLower.contains("macintosh") -> "Mac (Web)"
            uaLower.contains("windows") -> "PC (Web)"
            else -> "Web Client ($cleanIp)"
        }
        
        // The id depends only on the IP, so repeated requests from one browser give the same peer
        // id, and the port given is this server's own.
        onPeerDiscovered?.invoke(
            PeerDevice(
                id = "$cleanIp:web",
                name = detectedName,
                host = cleanIp,
                port = port,
                platform = detectedPlatform,
                candidateHosts = listOf(cleanIp)
            )
        )
    }

    fun start() {
        // A second call while running returns without changes.
        if (engine != null) return
        try {
            engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
                // Browser pages from any origin may call the server, and the custom X- headers are
                // listed so preflighted requests may send them.
                install(CORS) {
                    anyHost()
                    allowMethod(HttpMethod.Get)
                    allowMethod(HttpMethod.Post)
                    allowMethod(HttpMethod.Options)
                    allowHeader(HttpHeaders.ContentType)
                    allowHeader("X-Filename")
                    allowHeader("X-Filesize")
                    allowHeader("X-Sender-Name")
                    allowHeader("X-Sender-Platform")
                    allowHeader("X-Sender-Host")
                    allowHeader("X-Sender-Port")
                    allowHeader("X-Verification-PIN")
                    allowHeader("X-Pairing-PIN")
                }
                routing {
                    // Device metadata
                    get("/info") {
                        val remoteAddr = call.request.local.remoteAddress
                        val ua = call.request.headers["User-Agent"]
                        registerWebClient(remoteAddr, ua)
                        // deviceName is read on each request, so a rename shows up at once.
                        val infoJson = "{\"name\":\"${deviceName}\",\"platform\":\"${platform.name}\",\"port\":$port,\"ip\":\"$localIpAddress\"}"
                        call.respondText(infoJson, ContentType.Application.Json)
                    }

                    // Peer registration
                    post("/peer/register") { handlePeerDiscovery(this) }

                    // Authorization request
                    post("/auth/request") { handleTransferRequest(this) }

                    // Web index page
                    get("/") { respondSyncIndex(this@SyncServer) }

                    // Download of shared files
                    get("/download") { handleSharedFileDownload(this) }

                    // Polling
                    get("/poll") { handleSharedFileList(this) }

                    // Incoming file transfer
                    post("/transfer") { receiveUpload(this@SyncServer) }
                }
            }.start(wait = false)
        } catch (e: Exception) {
            // If creating or starting fails, for example because the port is in use, engine stays
            // null and start can be tried again.
            e.printStackTrace()
        }
    }

    fun stop() {
        try {
            // The server gets a 1000 ms grace period and a 2000 ms hard timeout to finish
            // in-flight requests.
            engine?.stop(1000, 2000)
            // Only reached when stopping did not throw, which lets a later start create a new
            // engine.
            engine = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * nextInt(900000) gives 0 to 899999, so the PIN lies in 100000 to 999999 and always has
         * six digits.
         */
        private fun generateRandomPin(): String = (100000 + SecureRandom().nextInt(900000)).toString()
    }
}
