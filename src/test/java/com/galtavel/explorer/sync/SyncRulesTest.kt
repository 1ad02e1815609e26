/*
 * Checks the pure rules behind syncing: where an incoming file is stored, which addresses count as
 * usable LAN peers, how peer entries merge, and how QR texts are parsed. Each assertion calls a
 * static helper directly, with no network or UI involved. Only the deduplicator touches disk,
 * through temporary directories.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.DeduplicationResult
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.PhotoDeduplicator
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncRulesTest {
    @Test
    fun `deduplicator keeps unique names, skips exact copies, renames clashes`() {
        val dir = Files.createTempDirectory("dedup").toFile()
        // The incoming temp file's own name plays no part. Only its content is compared with what
        // is already on disk.
        val incoming = File(Files.createTempDirectory("in").toFile(), ".transfer_1.tmp").apply { writeText("same") }
        // The `staging_42_` prefix is stripped, so a free name gives `IMG.jpg` as the destination.
        assertEquals(DeduplicationResult.UniqueFile(File(dir, "IMG.jpg")), PhotoDeduplicator.resolveDestination(incoming, dir, "staging_42_IMG.jpg"))
        File(dir, "IMG.jpg").writeText("same")
        // Equal content under an existing name is reported as a duplicate of that file rather than
        // saved again.
        assertEquals(DeduplicationResult.ExactDuplicate(File(dir, "IMG.jpg")), PhotoDeduplicator.resolveDestination(incoming, dir, "IMG.jpg"))
        incoming.writeText("other")
        // Only the part after the last backslash is kept. The sender name is appended with spaces
        // and `#` turned into underscores: "My Phone #2" becomes "My_Phone__2".
        val clash = PhotoDeduplicator.resolveDestination(incoming, dir, "C:\\pics\\IMG.jpg", "My Phone #2") as DeduplicationResult.NameCollision
        assertEquals("IMG_My_Phone__2.jpg", clash.resolvedFile.name)
        File(dir, "IMG_My_Phone__2.jpg").writeText("x")
        // Once the sender-suffixed name is taken, a counter is appended, giving `_1`.
        assertEquals("IMG_My_Phone__2_1.jpg", (PhotoDeduplicator.resolveDestination(incoming, dir, "IMG.jpg", "My Phone #2") as DeduplicationResult.NameCollision).resolvedFile.name)
    }

    @Test
    fun `address rules`() {
        assertEquals("192.168.1.5", NetworkUtils.extractCleanIpv4("http://192.168.1.5:8922/x"))
        // The IPv4-mapped IPv6 form yields its IPv4 part. A link-local IPv6 address with a zone
        // yields null.
        assertEquals("10.0.0.2", NetworkUtils.extractCleanIpv4("::ffff:10.0.0.2"))
        assertNull(NetworkUtils.extractCleanIpv4("fe80::1%wlan0"))
        assertFalse(NetworkUtils.isValidLanIpv4("127.0.0.1"))
        assertFalse(NetworkUtils.isValidLanIpv4("169.254.3.4"))
        assertTrue(NetworkUtils.isPrivate172("172.20.1.1") && !NetworkUtils.isPrivate172("172.40.1.1"))
        assertEquals("192.168.0.9", NetworkUtils.pickBestPeerIpv4(listOf(null, "127.0.0.1", "8.8.8.8", "10.1.1.1", "192.168.0.9")))
        assertNull(NetworkUtils.pickBestPeerIpv4(listOf(null, "127.0.0.1")))

        val a = PeerDevice("x", "Android-Pixel", "10.213.0.20", 8922, DevicePlatform.ANDROID)
        val list = NetworkUtils.mergePeerIntoList(emptyList(), a)
        // A new entry drops the `Android-` name prefix and gets the id "host:port".
        assertEquals(listOf("Pixel" to "10.213.0.20:8922"), list.map { it.name to it.id })
        val moved = NetworkUtils.mergePeerIntoList(list, a.copy(host = "10.213.0.21", name = "Pixel"))
        assertEquals(1, moved.size)
        // The same name from a new host updates the one entry. The new host comes first in
        // `candidateHosts` and the old one is kept after it.
        assertEquals(listOf("10.213.0.21", "10.213.0.20"), moved.single().candidateHosts)
        // A generic "Device (ip)" name does not match the named entry, so it becomes a second
        // entry.
        val unnamed = NetworkUtils.mergePeerIntoList(moved, PeerDevice("y", "Device (10.213.0.30)", "10.213.0.30", 8922, DevicePlatform.ANDROID))
        assertEquals(2, unnamed.size)
        // A peer reporting a loopback host leaves the list unchanged.
        assertEquals(unnamed, NetworkUtils.mergePeerIntoList(unnamed, a.copy(host = "127.0.0.1")))
    }

    @Test
    fun `qr text parsing`() {
        // The SSID may be quoted, and the password keeps its inner colon, since only `;` ends a
        // field.
        assertEquals(ScannedWifiInfo("Cafe", "p:w", "WPA"), QrUtils.parseWifiQr("WIFI:T:WPA;S:\"Cafe\";P:p:w;;"))
        // The prefix is matched case-insensitively. `nopass` gives an empty password.
        assertEquals(ScannedWifiInfo("Open", "", "nopass"), QrUtils.parseWifiQr("wifi:T:nopass;S:Open;;"))
        // Without an `S:` field there is no network, so the result is null.
        assertNull(QrUtils.parseWifiQr("WIFI:T:WPA;P:x;;"))
        // A backslash escapes `;`, `\`, `:`, `,` and `"`, so each comes through literally.
        assertEquals(ScannedWifiInfo("My;Net", "a\\b:c,d\"", "WPA"), QrUtils.parseWifiQr("WIFI:T:WPA;S:My\\;Net;P:a\\\\b\\:c\\,d\\\";;"))
        assertEquals("192.168.43.1" to 9000, QrUtils.extractHostAndPort("http://192.168.43.1:9000/file?x=1"))
        // A link without a port falls back to 8922.
        assertEquals("192.168.43.1" to 8922, QrUtils.extractHostAndPort("omnifiles://192.168.43.1"))
        assertNull(QrUtils.extractHostAndPort("https://example.com"))
    }
}
