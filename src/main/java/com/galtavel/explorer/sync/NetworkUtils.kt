/*
 * Finds this device's LAN IPv4 address, cleans and ranks peer addresses, and opens TCP sockets and
 * broadcast targets on that LAN. isExcludedInterface filters interfaces and interfacePriorityScore
 * ranks them in getLanInterfaces. That ranked list feeds getLocalIpAddress, pickBestPeerIpv4,
 * findLocalBindAddressForPeer and getBroadcastAddresses. Raw peer hosts pass through
 * extractCleanIpv4 and isValidLanIpv4 before any comparison, and mergePeerIntoList uses both to
 * fold discovered peers into one entry each. The two volatile provider lambdas are set from
 * outside and consulted first, with JVM interface discovery as the fallback. Nothing is cached, so
 * every call enumerates the interfaces again.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import javax.net.SocketFactory

/**
 * Strict LAN/Wi-Fi IPv4 helpers. Tunnels (tun/tap/wg), mobile cellular links
 * (rmnet/ccmni) and P2P links (p2p/llw) are excluded, so only the real local
 * network address is used.
 */
object NetworkUtils {

    /**
     * Runs on first use of the object, so only networking that reads the property afterwards sees
     * it; a refused setProperty (SecurityException) is swallowed so object initialization still
     * succeeds.
     */
    init {
        // Prefer IPv4 stack across JVM
        try { System.setProperty("java.net.preferIPv4Stack", "true") } catch (_: Exception) {}
    }

    /** Returns the live Wi-Fi IPv4, if the platform provides one. */
    @Volatile var platformWifiIpProvider: (() -> String?)? = null

    /** Supplies a SocketFactory bound to the Wi-Fi network, if the platform provides one. */
    @Volatile var platformSocketFactoryProvider: (() -> SocketFactory?)? = null

    fun isExcludedInterface(iface: NetworkInterface): Boolean {
        val name = iface.name.lowercase()
        // A null display name becomes "" so the substring checks below simply fail to match.
        val display = (iface.displayName ?: "").lowercase()
        val isWifiOrHotspotIface = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("softap") || name.startsWith("swlan")
        
        try {
            // Any exception while reading the interface flags counts as excluded.
            if (!iface.isUp || iface.isLoopback || iface.isPointToPoint) return true
            if (iface.isVirtual && !isWifiOrHotspotIface) return true
        } catch (_: Exception) { return true }
        
        val excludedPrefixes = listOf(
            "utun", "tun", "tap", "ppp", "dummy", "rmnet", "r_rmnet", "v4-rmnet", "ccmni", "v4-ccmni",
            "clab", "clat", "v4-", "docker", "veth", "virbr", "br-", "bridge", "vmnet", "vnic",
            "vboxnet", "awdl", "llw", "anpi", "gif", "stf", "xhc", "p2p", "epdg", "ipsec", "wg", "sit", "lo"
        )
        // Wi-Fi and hotspot names skip this prefix list, so "wlan0" passes, while "tun0", "veth1"
        // and "v4-wlan0" are excluded.
        if (!isWifiOrHotspotIface && excludedPrefixes.any { name.startsWith(it) }) return true
        
        val excludedSubstrings = listOf(
            "tailscale", "zerotier", "wireguard", "rmnet", "ccmni",
            "docker", "vmware", "virtualbox", "parallels", "hyper-v", "loopback"
        )
        // Unlike the prefix check, this one also applies to Wi-Fi names and looks at the display
        // name, so a wlan interface whose display name contains "docker" is still excluded.
        if (excludedSubstrings.any { name.contains(it) || display.contains(it) }) return true
        
        return false
    }

    private fun interfacePriorityScore(iface: NetworkInterface, addr: Inet4Address): Int {
        val name = iface.name.lowercase()
        // A null host address becomes "", which earns no range bonus.
        val ip = addr.hostAddress ?: ""
        var score = 0

        when {
            name == "wlan0" -> score += 100
            name == "en0" -> score += 100
            name == "ap0" || name == "softap0" || name == "swlan0" || name == "wlan1" -> score += 90
            name.startsWith("wlan") || name.startsWith("en") || name.startsWith("wl") -> score += 80
            name.startsWith("eth") -> score += 70
            name.startsWith("rndis") || name.startsWith("usb") -> score += 60
        }

        when {
            ip.startsWith("192.168.") -> score += 40
            ip.startsWith("10.") || isPrivate172(ip) -> score += 30
        }

        return score
    }

    /**
     * List LAN-class IPv4 addresses belonging to the current device, sorted by
     * a rough priority (Wi-Fi > Wired > USB tether).
     */
    fun getLanInterfaces(): List<Pair<NetworkInterface, Inet4Address>> {
        // Holds one pair per qualifying address, so an interface with two IPv4 addresses appears
        // twice.
        val list = mutableListOf<Pair<NetworkInterface, Inet4Address>>()
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                if (isExcludedInterface(iface)) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr !is Inet4Address) continue
                    // Loopback and link-local addresses are dropped here even though
                    // isValidLanIpv4 would also reject them.
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                    val ip = addr.hostAddress ?: continue
                    if (!isValidLanIpv4(ip)) continue
                    list.add(iface to addr)
                }
            }
        } catch (e: Exception) {
            // An exception partway through keeps the pairs collected so far and still sorts them.
            e.printStackTrace()
        }
        // The sort is stable, so equal scores keep the order in which the system enumerated them.
        return list.sortedByDescending { (iface, addr) ->
            interfacePriorityScore(iface, addr)
        }
    }

    /**
     * Best local LAN IPv4, or "127.0.0.1" if none is found.
     */
    fun getLocalIpAddress(): String {
        // 1. Try the platform-provided Wi-Fi address first
        try {
            // Because let is inline, the return exits getLocalIpAddress; an invalid or throwing
            // provider falls through to discovery.
            platformWifiIpProvider?.invoke()?.let { ip ->
                if (isValidLanIpv4(ip)) return ip
            }
        } catch (_: Exception) {}

        // 2. Try standard Java NetworkInterface discovery
        val systemJavaIp = getLanInterfaces().firstOrNull()?.second?.hostAddress
        // The first entry is the highest-scoring pair from getLanInterfaces.
        if (systemJavaIp != null) return systemJavaIp

        // This loopback string is the "no LAN" marker that hasActiveWifiOrLan tests for.
        return "127.0.0.1"
    }

    /** All addresses of this device, including virtual and tunnel interfaces. */
    fun getAllLocalIpAddresses(): Set<String> {
        // Seeds the loopback, wildcard and "localhost" strings so peer filters also treat those as
        // this device.
        val result = mutableSetOf("127.0.0.1", "0.0.0.0", "localhost")
        try {
            // The provider value is added without validation, and if the provider throws, the
            // shared catch skips interface enumeration entirely.
            platformWifiIpProvider?.invoke()?.let { result.add(it) }
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return result
            while (ifaces.hasMoreElements()) {
                val addrs = ifaces.nextElement().inetAddresses
                while (addrs.hasMoreElements()) {
                    val hostAddress = addrs.nextElement().hostAddress ?: continue
                    // Covers every interface, excluded ones and IPv6 included, with the zone ID
                    // removed ("fe80::1%wlan0" becomes "fe80::1") to match how extractCleanIpv4
                    // cleans hosts.
                    result.add(hostAddress.substringBefore("%"))
                }
            }
        } catch (_: Exception) {}
        return result
    }

    fun hasActiveWifiOrLan(): Boolean {
        val ip = getLocalIpAddress()
        // getLocalIpAddress returns either a valid LAN address or the loopback marker, so this is
        // true only when a LAN address was found.
        return ip != "127.0.0.1" && !ip.startsWith("127.")
    }

    fun isPrivate172(ip: String): Boolean {
        if (!ip.startsWith("172.")) return false
        val parts = ip.split(".")
        if (parts.size < 2) return false
        val second = parts[1].toIntOrNull() ?: return false
        return second in 16..31
    }

    /**
     * Accepts any dotted IPv4 outside the rejected ranges, public addresses included, and compares
     * the trimmed text.
     */
    fun isValidLanIpv4(ip: String?): Boolean {
        if (ip == null) return false
        if (ip.isBlank()) return false
        val trimmed = ip.trim()
        if (trimmed.contains(":")) return false
        val parts = trimmed.split(".")
        if (parts.size != 4) return false
        // The return inside map exits the function, so a non-numeric part such as "a" rejects the
        // address; "01" parses as 1 and passes.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        // Rejects 0.x, 127.x and every first octet from 224 up, which includes 255.255.255.255.
        if (octets[0] == 127 || octets[0] == 0 || octets[0] >= 224) return false
        if (octets[0] == 169 && octets[1] == 254) return false // APIPA link-local
        if (octets[0] == 192 && octets[1] == 0 && octets[2] == 0) return false
        return true
    }

    /**
     * Parser for raw IPv4, IPv6-mapped-IPv4 (::ffff:), literal IPv6s,
     * host names, trailing ports, URL prefixes and zone IDs; host names are resolved via DNS.
     */
    fun extractCleanIpv4(rawHost: String?): String? {
        if (rawHost.isNullOrBlank()) return null
        
        var clean = rawHost.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
            .substringBefore("%") // IPv6 zone ID (e.g. %wlan0)
            .removePrefix("[")
            .removeSuffix("]")
            
        if (clean.startsWith("::ffff:", ignoreCase = true)) {
            // 7 is the length of "::ffff:", leaving the embedded IPv4.
            clean = clean.substring(7)
        } else if (clean.startsWith("0:0:0:0:0:ffff:", ignoreCase = true)) {
            // 15 is the length of "0:0:0:0:0:ffff:".
            clean = clean.substring(15)
        }
        
        // Handle IPv4 with port suffix (e.g. "192.168.1.5:53317")
        if (clean.count { it == ':' } == 1 && clean.contains(".")) {
            clean = clean.substringBefore(":")
        }
        
        if (isValidLanIpv4(clean)) return clean
        
        // Any remaining colon means IPv6 or malformed text, which is never resolved.
        if (clean.contains(":")) return null // Reject raw IPv6 addresses
        
        // Fallback to resolving as a host name
        return try {
            // A blocking DNS lookup; it returns the first resolved IPv4 that passes validation, or
            // null if none does or the lookup throws.
            InetAddress.getAllByName(clean)
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
                .firstOrNull { isValidLanIpv4(it) }
        } catch (_: Exception) {
            null
        }
    }

    fun isSameSubnet24(ip1: String, ip2: String): Boolean {
        val p1 = ip1.split(".")
        val p2 = ip2.split(".")
        if (p1.size != 4 || p2.size != 4) return false
        return p1[0] == p2[0] && p1[1] == p2[1] && p1[2] == p2[2]
    }

    fun isSameSubnet16(ip1: String, ip2: String): Boolean {
        val p1 = ip1.split(".")
        val p2 = ip2.split(".")
        if (p1.size != 4 || p2.size != 4) return false
        return p1[0] == p2[0] && p1[1] == p2[1]
    }

    /**
     * Selection of the best peer IPv4 candidate.
     * Prioritizes IPs that match the local device's current /24 subnet
     * and filters out this device's own addresses.
     */
    fun pickBestPeerIpv4(candidates: Iterable<String?>): String? {
        val localAddresses = getAllLocalIpAddresses()
        val myLanIp = getLocalIpAddress()
        // Lets the subnet of a secondary interface, such as a hotspot, win even when it is not the
        // top-ranked one.
        val myPhysicalLanIps = getLanInterfaces().mapNotNull { it.second.hostAddress }

        // Cleaning may trigger DNS lookups; this device's own addresses are removed, and distinct
        // keeps the first of any repeats.
        val cleaned = candidates.mapNotNull { extractCleanIpv4(it) }
            .filter { it !in localAddresses }
            .distinct()

        if (cleaned.isEmpty()) return null

        // 1. Same /24 subnet as a local LAN address
        cleaned.firstOrNull { isSameSubnet24(it, myLanIp) }?.let { return it }
        cleaned.firstOrNull { candidate -> myPhysicalLanIps.any { isSameSubnet24(candidate, it) } }?.let { return it }

        // 2. Same /16 subnet match
        cleaned.firstOrNull { isSameSubnet16(it, myLanIp) }?.let { return it }

        // 3. Standard home ranges
        cleaned.firstOrNull { it.startsWith("192.168.") }?.let { return it }
        cleaned.firstOrNull { it.startsWith("10.") || isPrivate172(it) }?.let { return it }

        // 4. Any remaining candidate
        cleaned.firstOrNull()?.let { return it }

        return null
    }

    /**
     * Merges an incoming peer into the list, matching by address or by platform and name.
     */
    fun mergePeerIntoList(existingList: List<PeerDevice>, incoming: PeerDevice): List<PeerDevice> {
        // Returns the list unchanged when the host does not clean to an IPv4 address or belongs to
        // this device.
        val bestHost = extractCleanIpv4(incoming.host) ?: return existingList
        if (bestHost in getAllLocalIpAddresses()) {
            return existingList
        }
        
        // "Android-Pixel" becomes "Pixel", and a name that is only the prefix falls back to the
        // original name.
        val cleanName = incoming.name
            .removePrefix("Android-")
            .removePrefix("Mac-")
            .removePrefix("Win-")
            .trim()
            .ifEmpty { incoming.name }

        // Matches on the "host:port" id, the same host, or the same platform plus a
        // case-insensitive name, unless the name starts with "Device (".
        val matchIndex = existingList.indexOfFirst {
            it.id == "$bestHost:${incoming.port}" || 
            it.host == bestHost || 
            (it.platform == incoming.platform && !cleanName.startsWith("Device (") && it.name.equals(cleanName, ignoreCase = true))
        }

        if (matchIndex < 0) {
            val normalizedPeer = incoming.copy(
                // A web client keeps the ":web" id the server gave it, so sends stage the file.
                id = if (incoming.id.endsWith(":web")) incoming.id else "$bestHost:${incoming.port}",
                name = cleanName,
                host = bestHost,
                candidateHosts = (listOf(bestHost) + incoming.candidateHosts.mapNotNull { extractCleanIpv4(it) }).distinct()
            )
            return existingList + normalizedPeer
        }

        val current = existingList[matchIndex]
        // Combines the new host, the old host and both candidate lists, then cleans them again and
        // drops this device's own addresses.
        val mergedCandidates = (listOf(bestHost, current.host) + current.candidateHosts + incoming.candidateHosts)
            .mapNotNull { extractCleanIpv4(it) }
            .filter { it !in getAllLocalIpAddresses() }
            .distinct()

        // pickBestPeerIpv4 re-reads the local interfaces, and bestHost is used if it finds
        // nothing.
        val betterHost = pickBestPeerIpv4(mergedCandidates) ?: bestHost
        val betterName = if (!cleanName.startsWith("Device (")) cleanName else current.name
        val betterPlatform = if (incoming.platform != DevicePlatform.UNKNOWN) incoming.platform else current.platform

        val updated = current.copy(
            id = if (current.id.endsWith(":web") && incoming.id.endsWith(":web")) current.id else "$betterHost:${incoming.port}",
            name = betterName,
            host = betterHost,
            port = incoming.port,
            platform = betterPlatform,
            candidateHosts = mergedCandidates
        )

        val newList = existingList.toMutableList()
        newList[matchIndex] = updated
        // distinctBy keeps the first entry per id, so if the updated id collides with another
        // entry, whichever comes later in the list is dropped.
        return newList.distinctBy { it.id }
    }

    fun findLocalBindAddressForPeer(peerIp: String): Inet4Address? {
        val interfaces = getLanInterfaces()
        interfaces.firstOrNull { isSameSubnet24(it.second.hostAddress ?: "", peerIp) }?.let { return it.second }
        interfaces.firstOrNull { isSameSubnet16(it.second.hostAddress ?: "", peerIp) }?.let { return it.second }
        return interfaces.firstOrNull()?.second
    }

    fun openLanSocket(host: String, port: Int, connectTimeoutMs: Int = 5000): Socket {
        // Text that does not clean to an IPv4 is used trimmed as given, and getByName can throw
        // UnknownHostException here before any attempt is made.
        val targetIp = extractCleanIpv4(host) ?: host.trim()
        val address = InetSocketAddress(InetAddress.getByName(targetIp), port)
        var lastError: Exception? = null

        // 1. Try the platform-provided network-bound SocketFactory
        try {
            val socketFactory = platformSocketFactoryProvider?.invoke()
            if (socketFactory != null) {
                val socket = socketFactory.createSocket()
                try {
                    socket.tcpNoDelay = true
                    socket.keepAlive = true
                    socket.connect(address, connectTimeoutMs)
                    return socket
                } catch (e: Exception) {
                    lastError = e
                    // Closes the failed socket so it does not leak before the next attempt.
                    try { socket.close() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            lastError = e
        }

        // 2. SYSTEM JAVA: Try finding local interface binding address
        try {
            val localAddr = findLocalBindAddressForPeer(targetIp)
            if (localAddr != null) {
                val socket = Socket()
                try {
                    socket.reuseAddress = true
                    socket.tcpNoDelay = true
                    socket.keepAlive = true
                    // Port 0 takes an ephemeral port, and binding to the chosen local address
                    // sends the connection out from that interface's address.
                    socket.bind(InetSocketAddress(localAddr, 0))
                    socket.connect(address, connectTimeoutMs)
                    return socket
                } catch (e: Exception) {
                    lastError = e
                    try { socket.close() } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            lastError = e
        }

        // 3. FALLBACK: Standard default routing
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(address, connectTimeoutMs)
            return socket
        } catch (e: Exception) {
            try { socket.close() } catch (_: Exception) {}
            // Rethrows the latest error from the earlier attempts if any occurred, otherwise this
            // attempt's error.
            throw lastError ?: e
        }
    }

    fun getBroadcastAddresses(): List<InetAddress> {
        val list = mutableListOf<InetAddress>()
        try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
                if (isExcludedInterface(iface)) return@forEach
                // Only IPv4 broadcasts that the system reports for non-excluded interfaces are
                // added.
                iface.interfaceAddresses.forEach { addr ->
                    addr.broadcast?.let { if (it is Inet4Address) list.add(it) }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Fallback subnet broadcast from current valid LAN IPv4
        try {
            val myIp = getLocalIpAddress()
            if (isValidLanIpv4(myIp)) {
                val parts = myIp.split(".")
                if (parts.size == 4) {
                    val fallbackBcast = "${parts[0]}.${parts[1]}.${parts[2]}.255"
                    list.add(InetAddress.getByName(fallbackBcast))
                }
            }
        } catch (_: Exception) {}
        
        try {
            list.add(InetAddress.getByName("255.255.255.255"))
        } catch (_: Exception) {}
        // Removes repeated addresses while keeping the interface-reported ones first and the
        // limited broadcast last.
        return list.distinct()
    }
}
