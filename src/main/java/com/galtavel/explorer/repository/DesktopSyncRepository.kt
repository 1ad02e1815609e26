/*
 * Runs desktop peer-to-peer file sync. On construction it starts a local SyncServer and builds a
 * UDP discovery helper, and startDiscovery adds mDNS registration and browsing through JmDNS.
 * Every discovery path (server callback, UDP, mDNS resolution, manual entry) goes through
 * onPeerFound into one shared peer list, while server callbacks push received files, transfer
 * requests and progress into their own StateFlows. Outgoing transfers use a SyncClient that is
 * rebuilt on each rename, except web peers, whose file is staged on the server for download. mDNS
 * start and stop share a one-thread dispatcher, so the JmDNS instance is created and closed in
 * call order.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.HotspotState
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import com.galtavel.explorer.sync.SyncClient
import com.galtavel.explorer.sync.SyncServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * fileRepository is read through a lambda, so the server gets the current default download path
 * each time it asks, not a path fixed at construction.
 */
class DesktopSyncRepository(
    private val fileRepository: FileRepository
) : SyncRepository {
    /**
     * Background scope for mDNS work and manual peer registration; everything launched here
     * without mdnsDispatcher runs on the IO pool in parallel.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** mDNS start and stop run one at a time, in the order they were asked for. */
    private val mdnsDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * A fresh random id for each instance; it goes into the mDNS properties and to UDP discovery,
     * and serviceResolved compares against it to skip our own announcement.
     */
    private val deviceUuid = java.util.UUID.randomUUID().toString()
    private val _discoveredPeers = MutableStateFlow<List<PeerDevice>>(emptyList())
    override val discoveredPeers: StateFlow<List<PeerDevice>> = _discoveredPeers.asStateFlow()

    private val _lastReceivedFile = MutableStateFlow<FileItem?>(null)
    override val lastReceivedFile: StateFlow<FileItem?> = _lastReceivedFile.asStateFlow()

    private val _activeHotspotFile = MutableStateFlow<FileItem?>(null)
    override val activeHotspotFile: StateFlow<FileItem?> = _activeHotspotFile.asStateFlow()

    private val _incomingTransferRequest = MutableStateFlow<IncomingTransferRequest?>(null)
    override val incomingTransferRequest: StateFlow<IncomingTransferRequest?> = _incomingTransferRequest.asStateFlow()

    private val _incomingTransferProgress = MutableStateFlow<TransferProgress?>(null)
    override val incomingTransferProgress: StateFlow<TransferProgress?> = _incomingTransferProgress.asStateFlow()

    /**
     * Wi-Fi state is sampled once here; startDiscovery samples it again and overwrites it.
     */
    private val _hotspotState = MutableStateFlow(HotspotState(isWifiConnected = com.galtavel.explorer.sync.NetworkUtils.hasActiveWifiOrLan()))
    override val hotspotState: StateFlow<HotspotState> = _hotspotState.asStateFlow()

    private val currentPlatform = DevicePlatform.detectCurrent()
    private val prefs = java.util.prefs.Preferences.userNodeForPackage(DesktopSyncRepository::class.java)

    /**
     * The name comes from the saved preference first, then from the local host name with ".local"
     * and then ".lan" stripped (for example "studio.local" becomes "studio"); if the lookup
     * throws, WINDOWS gets "Windows PC" and every other platform gets "Mac Desktop".
     */
    private var hostName: String = prefs.get("device_name", null) ?: try {
        val originalName = java.net.InetAddress.getLocalHost().hostName
        originalName.removeSuffix(".local").removeSuffix(".lan")
    } catch (e: Exception) {
        if (currentPlatform == DevicePlatform.WINDOWS) "Windows PC" else "Mac Desktop"
    }

    private val _deviceName = MutableStateFlow(hostName)
    override val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    /**
     * Replaced rather than mutated, because the name is given only at construction;
     * updateDeviceName builds a new one.
     */
    private var syncClient: SyncClient = SyncClient(hostName, currentPlatform)
    private var syncServer: SyncServer? = null
    /**
     * Assigned and cleared only inside coroutines on mdnsDispatcher; null means no mDNS
     * registration is active, which startDiscovery uses as its guard.
     */
    private var jmdns: javax.jmdns.JmDNS? = null
    private var udpDiscovery: com.galtavel.explorer.sync.UdpDiscovery? = null

    private val serviceType = "_filehub._tcp.local."
    /**
     * The same port is used for listening, for the mDNS and UDP adverts, and as the fallback port
     * for resolved peers that report none.
     */
    private val port = 8922

    /**
     * The server is created and started here, but UDP discovery is only built; it does not
     * broadcast until startDiscovery calls start.
     */
    init {
        // Start the local sync server
        syncServer = SyncServer(
            port = port,
            deviceName = hostName,
            platform = currentPlatform,
            downloadDirProvider = {
                fileRepository.getDefaultDownloadPath()
            },
            onFileReceived = { file ->
                _lastReceivedFile.value = file
            },
            onTransferRequested = { request ->
                _incomingTransferRequest.value = request
            },
            onPeerDiscovered = { foundPeer ->
                onPeerFound(foundPeer)
            },
            onTransferProgress = { progress ->
                _incomingTransferProgress.value = progress
            }
        )
        syncServer?.start()
        
        udpDiscovery = com.galtavel.explorer.sync.UdpDiscovery(
            deviceName = hostName,
            platform = currentPlatform,
            tcpPort = port,
            deviceUuid = deviceUuid,
            onPeerDiscovered = { foundPeer -> onPeerFound(foundPeer) }
        )
    }

    /**
     * Falls back to a fixed six-digit string only when no server exists.
     */
    override fun getMyDevicePin(): String = syncServer?.devicePin ?: "000000"

    /**
     * The server's address is preferred so the IP shown matches the one the server reports;
     * NetworkUtils is asked only when the server is null.
     */
    override fun getLocalIp(): String {
        return syncServer?.localIpAddress ?: com.galtavel.explorer.sync.NetworkUtils.getLocalIpAddress()
    }

    private fun onPeerFound(peer: PeerDevice) {
        // update retries the merge if another discovery thread changed the list meanwhile.
        _discoveredPeers.update { currentList -> com.galtavel.explorer.sync.NetworkUtils.mergePeerIntoList(currentList, peer) }
    }

    /**
     * Blank names are ignored, and others are trimmed, so "  Den  " becomes "Den".
     */
    override fun updateDeviceName(newName: String) {
        val cleanName = newName.trim()
        if (cleanName.isEmpty()) return

        // Later mDNS starts read hostName, but an already registered mDNS service keeps its old
        // name until discovery is stopped and started again.
        hostName = cleanName
        _deviceName.value = cleanName

        // A failed write to Preferences is swallowed; the new name still applies for this session.
        try {
            prefs.put("device_name", cleanName)
            prefs.flush()
        } catch (e: Exception) {
            // Ignore
        }

        syncServer?.deviceName = cleanName
        udpDiscovery?.updateDeviceName(cleanName)
        syncClient = SyncClient(cleanName, currentPlatform)
    }

    override fun regenerateDevicePin(): String = syncServer?.regeneratePin() ?: "000000"

    /**
     * The peer is trusted before the transfer is accepted. Clearing the request afterwards lets
     * observers drop the prompt.
     */
    override fun acceptIncomingTransfer(request: IncomingTransferRequest, trustDevice: Boolean) {
        if (trustDevice) {
            syncServer?.trustPeer(request.senderHost)
        }
        syncServer?.acceptTransfer(request.id, request.senderHost)
        _incomingTransferRequest.value = null
    }

    override fun declineIncomingTransfer(request: IncomingTransferRequest) {
        syncServer?.declineTransfer(request.id, request.senderHost)
        _incomingTransferRequest.value = null
    }

    override fun startDiscovery() {
        val hasWifi = com.galtavel.explorer.sync.NetworkUtils.hasActiveWifiOrLan()
        // The error message is set only when no Wi-Fi or LAN is found and is cleared otherwise, so
        // a stale message goes away on the next start.
        _hotspotState.value = _hotspotState.value.copy(
            isWifiConnected = hasWifi,
            errorMessage = if (!hasWifi) "No Wi-Fi router detected. Connect to Wi-Fi or join the Hotspot created by OmniFiles on your phone." else null
        )

        // Run UDP discovery
        udpDiscovery?.start()

        // Register and browse via mDNS
        scope.launch(mdnsDispatcher) {
            try {
                // The null check makes a repeated start a no-op; without Wi-Fi the mDNS part is
                // skipped entirely, though UDP discovery still starts above.
                if (jmdns == null && hasWifi) {
                    val localIpStr = getLocalIp()
                    val localInetAddr = java.net.InetAddress.getByName(localIpStr)
                    // Characters other than letters, digits and hyphens become hyphens, so "Jo's
                    // Mac" becomes "Jo-s-Mac"; the fallback applies only to an empty host name.
                    val rawJmdnsName = hostName.replace(Regex("[^A-Za-z0-9-]"), "-").ifEmpty { "OmniFiles" }
                    jmdns = javax.jmdns.JmDNS.create(localInetAddr, rawJmdnsName)

                    // WINDOWS gets the "Win" prefix and every other platform gets "Mac", so
                    // hostName "Den" on Windows advertises as "Win-Den".
                    val ourServiceNamePrefix = if (currentPlatform == DevicePlatform.WINDOWS) "Win" else "Mac"
                    val ourServiceName = "$ourServiceNamePrefix-$hostName"
                    val serviceProps = mapOf(
                        "ipv4" to localIpStr,
                        "name" to hostName,
                        "platform" to currentPlatform.name,
                        "uuid" to deviceUuid,
                        "port" to port.toString()
                    )
                    // Weight and priority are both 0; the property map carries the name, platform,
                    // uuid and port that serviceResolved on other instances reads back.
                    val serviceInfo = javax.jmdns.ServiceInfo.create(serviceType, ourServiceName, port, 0, 0, serviceProps)
                    jmdns?.registerService(serviceInfo)

                    jmdns?.addServiceListener(serviceType, object : javax.jmdns.ServiceListener {
                        override fun serviceAdded(event: javax.jmdns.ServiceEvent?) {
                            if (event == null) return
                            // Our own announcement is skipped by name; other services are asked
                            // for full details, which arrive later in serviceResolved.
                            if (event.name.equals(ourServiceName, ignoreCase = true)) return
                            jmdns?.requestServiceInfo(event.type, event.name, true)
                        }

                        override fun serviceRemoved(event: javax.jmdns.ServiceEvent?) {
                            if (event == null) return
                            val rawName = event.name ?: return
                            // Prefixes are stripped in order Android-, Mac-, Win-; a peer is
                            // removed if its name matches either the raw or the stripped name,
                            // ignoring case.
                            val extractedName = rawName.removePrefix("Android-").removePrefix("Mac-").removePrefix("Win-")
                            _discoveredPeers.update { peers -> peers.filter { peer ->
                                !peer.name.equals(rawName, ignoreCase = true) && !peer.name.equals(extractedName, ignoreCase = true)
                            } }
                        }

                        override fun serviceResolved(event: javax.jmdns.ServiceEvent?) {
                            if (event == null) return
                            val serviceInfo = event.info ?: return

                            val incomingUuid = serviceInfo.getPropertyString("uuid")
                            // The uuid check catches our own service even if its name differs; the
                            // name check covers services that carry no uuid.
                            if (!incomingUuid.isNullOrBlank() && incomingUuid == deviceUuid) return
                            if (serviceInfo.name.equals(ourServiceName, ignoreCase = true)) return

                            // Gather all candidate IPs from the reply
                            val candidateIps = mutableListOf<String>()
                            // Candidates are gathered from the ipv4 property, then IPv4 addresses,
                            // then all addresses; duplicates are allowed here and removed below.
                            serviceInfo.getPropertyString("ipv4")?.let { candidateIps.add(it) }
                            serviceInfo.getInet4Addresses()?.forEach { it.hostAddress?.let { ip -> candidateIps.add(ip) } }
                            serviceInfo.getInetAddresses()?.forEach { inetAddr -> inetAddr.hostAddress?.let { ip -> candidateIps.add(ip) } }

                            // Pick the best IPv4 address among the candidates
                            val bestIpStr = com.galtavel.explorer.sync.NetworkUtils.pickBestPeerIpv4(candidateIps) ?: return
                            // A port of zero or less means none was reported, so our own port is
                            // assumed.
                            val resolvedPort = if (serviceInfo.port > 0) serviceInfo.port else port

                            // The "name" property wins unless it is blank; only then is the
                            // service name used.
                            val rawName = serviceInfo.getPropertyString("name")?.takeIf { it.isNotBlank() } ?: serviceInfo.name
                            // ifEmpty keeps a name made only of a prefix, so "Mac-" stays "Mac-"
                            // instead of becoming empty.
                            val extractedName = rawName.removePrefix("Android-").removePrefix("Mac-").removePrefix("Win-").ifEmpty { rawName }

                            val platformStr = serviceInfo.getPropertyString("platform")
                            // Platform text that is not a known enum constant maps to UNKNOWN.
                            // Without the property, the service name is tested for Android, then
                            // Win, then Mac, so "Win-Den" resolves to WINDOWS.
                            val type = if (!platformStr.isNullOrBlank()) {
                                try { DevicePlatform.valueOf(platformStr) } catch (e: Exception) { DevicePlatform.UNKNOWN }
                            } else {
                                if (serviceInfo.name.contains("Android", ignoreCase = true)) DevicePlatform.ANDROID
                                else if (serviceInfo.name.contains("Win", ignoreCase = true)) DevicePlatform.WINDOWS
                                else if (serviceInfo.name.contains("Mac", ignoreCase = true)) DevicePlatform.MAC
                                else DevicePlatform.UNKNOWN
                            }

                            val uniqueId = "$bestIpStr:$resolvedPort"
                            val cleanIpv4Options = candidateIps.mapNotNull {
                                com.galtavel.explorer.sync.NetworkUtils.extractCleanIpv4(it)
                            }.distinct()

                            val resolvedPeer = PeerDevice(
                                id = uniqueId,
                                name = extractedName,
                                host = bestIpStr,
                                port = resolvedPort,
                                platform = type,
                                candidateHosts = cleanIpv4Options
                            )
                            onPeerFound(resolvedPeer)
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * UDP discovery stops at once, while the mDNS close waits its turn on mdnsDispatcher.
     */
    override fun stopDiscovery() {
        udpDiscovery?.stop()
        // Queued behind any start still creating the instance, so that instance is closed too.
        scope.launch(mdnsDispatcher) {
            try {
                jmdns?.unregisterAllServices()
                jmdns?.close()
                jmdns = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The peer list is cleared right away on the caller's thread, not after the mDNS close has
        // run.
        _discoveredPeers.value = emptyList()
    }

    override fun addManualPeer(host: String, port: Int) {
        val rawInput = host.trim()
        // Cleaning is tried on the raw input; if no IPv4 can be extracted, the trimmed text is
        // used as the host.
        val cleanIpv4 = com.galtavel.explorer.sync.NetworkUtils.extractCleanIpv4(host) ?: rawInput

        val manualPeer = PeerDevice(
            id = "$cleanIpv4:$port",
            name = "Device ($cleanIpv4)",
            host = cleanIpv4,
            port = port,
            platform = DevicePlatform.UNKNOWN,
            candidateHosts = listOf(cleanIpv4)
        )
        onPeerFound(manualPeer)

        // Registration runs in the background with our own listening port passed as the last
        // argument; its result is not checked here.
        scope.launch {
            syncClient.registerWithPeer(cleanIpv4, port, this@DesktopSyncRepository.port)
        }
    }

    override suspend fun sendFile(
        peer: PeerDevice,
        filePath: String,
        onProgress: (TransferProgress) -> Unit
    ): Boolean {
        // A peer counts as a web peer if its id ends in ":web" or its name contains "(Web)".
        if (peer.id.endsWith(":web") || peer.name.contains("(Web)")) {
            // Web peers download the file from the local share server
            val file = java.io.File(filePath)
            // The file is only staged on the server and progress is reported as complete at once,
            // with sent and total both equal to the file length; nothing is transferred here.
            syncServer?.activeSharedFile = file
            _activeHotspotFile.value = FileItem.fromFile(file)

            onProgress(TransferProgress(file.name, file.length(), file.length(), true, errorMessage = "Ready for ${peer.name}! Safari can download it now."))
            return true
        }

        val file = java.io.File(filePath)
        return syncClient.sendFile(peer, file, onProgress)
    }

    override fun setHotspotFile(file: FileItem?) {
        _activeHotspotFile.value = file
        // A null file clears both the flow and the server's staged file.
        syncServer?.activeSharedFile = file?.path?.let { java.io.File(it) }
    }

    // ===================== WEB SHARING / HOTSPOT STUBS ON DESKTOP =====================

    override fun startHotspot(): Boolean {
        // Desktop doesn't host an internet tethering hotspot programmatically.
        // Instead, we alert the user to connect their Mac/PC to the active Wi-Fi router.
        _hotspotState.value = _hotspotState.value.copy(
            errorMessage = "On Mac/PC, please connect to a Wi-Fi router or join the Hotspot hosted by your mobile phone."
        )
        // Desktop cannot host a hotspot, so this only sets a message and reports failure.
        return false
    }

    /**
     * Only isHosting is reset; other hotspot state is kept.
     */
    override fun stopHotspot() {
        _hotspotState.value = _hotspotState.value.copy(
            isHosting = false
        )
    }

    override fun openHotspotSettings() {
        try {
            // The OS name decides which settings page opens; on systems matching neither "mac" nor
            // "win" nothing happens, and failures are swallowed.
            val os = System.getProperty("os.name")?.lowercase() ?: ""
            if (os.contains("mac")) {
                // Open network settings on Mac
                ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.network").start()
            } else if (os.contains("win")) {
                // Open network settings on Windows
                ProcessBuilder("cmd", "/c", "start", "ms-settings:network").start()
            }
        } catch (e: Exception) {}
    }

    /**
     * The callback is never invoked on desktop.
     */
    override fun scanQrCode(onResult: (String?) -> Unit) {
        // Not used on Desktop
    }

    override fun connectToWifi(ssid: String, password: String) {
        // Copy password to clipboard and open the network settings so the user can join the network
        try {
            // The password is placed on the system clipboard so the user can paste it into the
            // network settings opened below.
            val stringSelection = java.awt.datatransfer.StringSelection(password)
            val clipboard = java.awt.Toolkit.getDefaultToolkit().systemClipboard
            clipboard.setContents(stringSelection, stringSelection)

            val os = System.getProperty("os.name")?.lowercase() ?: ""
            if (os.contains("mac")) {
                ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.network").start()
            } else if (os.contains("win")) {
                ProcessBuilder("cmd", "/c", "start", "ms-settings:network").start()
            }
        } catch (e: Exception) {}
    }

    override fun getHotspotShareUrl(): String {
        return syncServer?.shareUrl ?: "http://localhost:$port/"
    }
}
