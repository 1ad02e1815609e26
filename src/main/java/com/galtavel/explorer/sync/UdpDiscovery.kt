package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UDP discovery service: periodically broadcasts ANNOUNCE packets, listens for peers'
 * packets and answers each ANNOUNCE with a direct REPLY.
 */
class UdpDiscovery(
    private var deviceName: String,
    private val platform: DevicePlatform,
    private val tcpPort: Int,
    val deviceUuid: String = UUID.randomUUID().toString(),
    private val onPeerDiscovered: (PeerDevice) -> Unit
) {
    private val broadcastPort = 8923
    private var listenSocket: DatagramSocket? = null
    private var listenJob: Job? = null
    private var broadcastJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Keyed by peer IP string. It is concurrent because reply coroutines run in parallel on the IO
     * dispatcher.
     */
    private val lastTcpRegisterTime = ConcurrentHashMap<String, Long>()

    private fun buildPayload(cmd: String, ipOverride: String? = null): ByteArray {
        // Pipe is the field separator, so a name containing one would shift every later field on
        // the receiving side.
        val safeName = deviceName.replace("|", "-")
        val ip = ipOverride ?: NetworkUtils.getLocalIpAddress()
        // Field order is magic, command, name, platform, TCP port, IP, UUID. Receivers need the
        // first five; IP and UUID are optional.
        return "OMNIFILES|$cmd|$safeName|${platform.name}|$tcpPort|$ip|$deviceUuid".toByteArray()
    }

    /**
     * Update the broadcasting device name live without restarting the service.
     * Fires an immediate broadcast so peers see the new name.
     */
    fun updateDeviceName(newName: String) {
        deviceName = newName
        scope.launch {
            sendBroadcastOnce()
        }
    }

    /**
     * Send a single UDP announcement once, through the shared socket and on every detected LAN interface.
     */
    private fun sendBroadcastOnce() {
        try {
            // 1) Primary broadcast targets, sent on the shared listen socket.
            val broadcastTargets = NetworkUtils.getBroadcastAddresses()
            val defaultPayload = buildPayload("ANNOUNCE")
            for (bcast in broadcastTargets) {
                try {
                    val packet = DatagramPacket(defaultPayload, defaultPayload.size, bcast, broadcastPort)
                    // Before start or after stop, listenSocket is null and the send is silently
                    // skipped.
                    listenSocket?.send(packet)
                } catch (e: Exception) {
                    // ignore per-target failures
                }
            }

            // 2) Per-interface broadcast: bind a fresh socket to each interface's IPv4 and send to
            //    the interface's own broadcast, the /24 broadcast and the limited broadcast.
            for (pair in NetworkUtils.getLanInterfaces()) {
                val iface = pair.first
                val localAddr = pair.second
                val ifaceIp = localAddr.hostAddress ?: continue
                // The payload carries this interface's IP, so receivers get an address on their
                // own subnet.
                val ifacePayload = buildPayload("ANNOUNCE", ifaceIp)
                var socket: DatagramSocket? = null
                try {
                    // Binding to the interface's IPv4 on an ephemeral port makes broadcasts leave
                    // through that interface.
                    socket = DatagramSocket(InetSocketAddress(localAddr, 0))
                    socket.broadcast = true

                    val targets = mutableListOf<InetAddress>()
                    // Interface-supplied directed broadcast
                    for (ia in iface.interfaceAddresses) {
                        val b = ia.broadcast
                        if (b is Inet4Address) targets.add(b)
                    }
                    // Heuristic /24 broadcast derived from our IP
                    val parts = ifaceIp.split(".")
                    if (parts.size == 4) {
                        try {
                            targets.add(InetAddress.getByName("${parts[0]}.${parts[1]}.${parts[2]}.255"))
                        } catch (_: Exception) {}
                    }
                    // Limited broadcast
                    try {
                        targets.add(InetAddress.getByName("255.255.255.255"))
                    } catch (_: Exception) {}

                    // The interface broadcast and the /24 guess often coincide, so each address is
                    // sent once.
                    for (target in targets.distinct()) {
                        try {
                            val pkt = DatagramPacket(ifacePayload, ifacePayload.size, target, broadcastPort)
                            socket.send(pkt)
                        } catch (_: Exception) {
                            // skip individual target failures
                        }
                    }
                } catch (_: Exception) {
                    // Per-interface setup failure shouldn't stop others from being tried
                } finally {
                    try { socket?.close() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun start() {
        // Calling start again while the socket is open does nothing.
        if (listenSocket != null && !listenSocket!!.isClosed) return
        try {
            val socketAddress = InetSocketAddress("0.0.0.0", broadcastPort)
            // The socket is created unbound so reuseAddress can be set before bind. A failed bind
            // closes it before the fallback opens another.
            listenSocket = DatagramSocket(null).apply {
                reuseAddress = true
                try { bind(socketAddress) } catch (e: Exception) { close(); throw e }
                broadcast = true
            }
        } catch (e: Exception) {
            try {
                // Fallback binds without address reuse, so it fails if another socket already
                // holds the port.
                listenSocket = DatagramSocket(broadcastPort).apply {
                    broadcast = true
                }
            } catch (err: Exception) {
                err.printStackTrace()
                return
            }
        }

        // Receive loop
        listenJob = scope.launch {
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            // stop() closes the socket, which makes receive() throw; this condition then ends the
            // loop.
            while (isActive && listenSocket != null && !listenSocket!!.isClosed) {
                try {
                    listenSocket?.receive(packet)
                    val rawSenderIp = packet.address.hostAddress ?: continue
                    // Only this datagram's bytes are decoded. The 2048-byte buffer truncates
                    // anything longer.
                    val message = String(packet.data, packet.offset, packet.length).trim()
                    
                    if (message.startsWith("OMNIFILES|")) {
                        val parts = message.split("|")
                        if (parts.size >= 5) {
                            val cmd = parts[1]
                            val receivedName = parts[2]
                            val peerPlatform = try {
                                DevicePlatform.valueOf(parts[3])
                            } catch (e: Exception) {
                                DevicePlatform.UNKNOWN
                            }
                            // An unparsable port falls back to 8922.
                            val peerTcpPort = parts[4].toIntOrNull() ?: 8922
                            val receivedIp = parts.getOrNull(5)
                            val peerUuid = parts.getOrNull(6)

                            // Drop echo: if the peer advertises our own UUID, this is a packet
                            // we sent ourselves, looping back through the LAN broadcast.
                            if (!peerUuid.isNullOrBlank() && peerUuid == deviceUuid) {
                                continue
                            }

                            // Drop if peer is self: filter by all known local IPs on every interface
                            val allMyIps = NetworkUtils.getAllLocalIpAddresses()
                            val cleanSocketIp = NetworkUtils.extractCleanIpv4(rawSenderIp)
                            val cleanPayloadIp = NetworkUtils.extractCleanIpv4(receivedIp)

                            // Either the socket source or the advertised IP matching a local
                            // address marks the packet as our own.
                            val isMe = (cleanSocketIp != null && allMyIps.contains(cleanSocketIp)) ||
                                    (cleanPayloadIp != null && allMyIps.contains(cleanPayloadIp))
                            if (isMe) continue

                            // Pick the most likely-reachable IPv4 for this peer.
                            val bestIp = NetworkUtils.pickBestPeerIpv4(listOf(cleanSocketIp, cleanPayloadIp))
                                ?: continue
                            // Keep all candidate addresses for the peer.
                            val candidateIps = listOfNotNull(cleanSocketIp, cleanPayloadIp).distinct()

                            val peer = PeerDevice(
                                id = "$bestIp:$peerTcpPort",
                                name = receivedName,
                                host = bestIp,
                                port = peerTcpPort,
                                platform = peerPlatform,
                                candidateHosts = candidateIps
                            )
                            onPeerDiscovered(peer)

                            // If this is an ANNOUNCE (not a REPLY), send a dedicated reply
                            // so the peer learns about us too.
                            if (cmd == "ANNOUNCE") {
                                sendDirectReply(InetAddress.getByName(bestIp), peerTcpPort)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The pause stops a persistent error from spinning the loop. It is skipped
                    // once cancelled or closed, so stop() ends the loop promptly.
                    if (isActive && listenSocket != null && !listenSocket!!.isClosed) {
                        delay(100)
                    }
                }
            }
        }

        // Broadcast loop: send an ANNOUNCE on every detected interface every 2.5s.
        broadcastJob = scope.launch {
            while (isActive) {
                sendBroadcastOnce()
                // The first announce goes out immediately, then one every 2.5 s.
                delay(2500)
            }
        }
    }

    private fun sendDirectReply(targetAddress: InetAddress, peerTcpPort: Int) {
        scope.launch {
            try {
                val replyPayload = buildPayload("REPLY")
                val replyPacket = DatagramPacket(replyPayload, replyPayload.size, targetAddress, broadcastPort)
                listenSocket?.send(replyPacket)
            } catch (ignored: Exception) {}

            // Throttle sending our TCP /register to this IP by 8 seconds
            val ipStr = targetAddress.hostAddress ?: return@launch
            val now = System.currentTimeMillis()
            val lastTime = lastTcpRegisterTime[ipStr] ?: 0L
            // The timestamp is stored before registering, so a failed attempt still blocks retries
            // for the full window. For example, a register at t=0 allows the next one only after
            // t=8000.
            if (now - lastTime > 8000L) {
                lastTcpRegisterTime[ipStr] = now
                val client = SyncClient(
                    senderName = deviceName,
                    senderPlatform = platform
                )
                client.registerWithPeer(ipStr, peerTcpPort, tcpPort)
            }
        }
    }

    fun stop() {
        broadcastJob?.cancel()
        broadcastJob = null
        listenJob?.cancel()
        listenJob = null
        try {
            listenSocket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Clearing the socket lets a later start() bind a new one.
        listenSocket = null
    }
}
