/*
 * Holds a peer's address, platform and alternate hosts, and by default marks it online and
 * untrusted.
 */
package com.galtavel.explorer.model

data class PeerDevice(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val platform: DevicePlatform,
    val isOnline: Boolean = true,
    val isTrusted: Boolean = false,
    val candidateHosts: List<String> = emptyList(),
)
