package com.galtavel.explorer.sync

import com.galtavel.explorer.freePort
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.model.TransferProgress
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.waitFor
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Runs inside ../shared/netns-run: 10.213.0.0/24 reaches this namespace's own sockets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SyncJobsTest {
    /**
     * With one test instance per class, this home directory and everything under it is shared by
     * every test here.
     */
    private val home = useTempHome()
    private val downloads = File(home, "Downloads")
    private val repository = createPlatformSyncRepository(createPlatformFileRepository())

    /** A second copy of the program's server, standing for a peer at 10.213.0.7. */
    private class Peer(decide: (SyncServer, IncomingTransferRequest) -> Unit) {
        // Received files land here, because the directory lambda passed to the server returns this
        // path.
        val dir: File = Files.createTempDirectory("peer").toFile()
        // Each incoming request is recorded before `decide` runs, so tests can check the prompt
        // even when `decide` does nothing.
        val requests = mutableListOf<IncomingTransferRequest>()
        // The callback names `server` inside its own initializer. This works only because the
        // callback runs when a request arrives, after construction has finished.
        val server: SyncServer = SyncServer(freePort(), "Peer", DevicePlatform.LINUX, { dir.path }, {}, { requests += it; decide(server, it) })
        // The init block runs after `server` is assigned, because property initializers and init
        // blocks run in declaration order.
        init { server.start() }
        // The id joins host and port, the same "host:port" form that discovered peers get
        // elsewhere in these tests.
        val device get() = PeerDevice("10.213.0.7:${server.port}", "Peer", "10.213.0.7", server.port, DevicePlatform.LINUX)
    }

    /**
     * The bytes cycle through 0..250, so a byte-for-byte compare catches offset or truncation
     * errors. The default 300_000 bytes shows as "293.0 KB" (300000 / 1024 = 292.97).
     */
    private fun sample(name: String, bytes: Int = 300_000): File =
        File(Files.createTempDirectory("out").toFile(), name).apply { writeBytes(ByteArray(bytes) { (it % 251).toByte() }) }

    @Test
    fun `send to a peer asks first, then transfers with progress`() = runBlocking {
        // The peer accepts as soon as the request arrives, so `sendFile` goes from waiting to
        // transferring with no outside step.
        val peer = Peer { server, request -> server.acceptTransfer(request.id, request.senderHost) }
        val progress = mutableListOf<TransferProgress>()
        val file = sample("movie.mp4")
        assertTrue(repository.sendFile(peer.device, file.path) { progress += it })
        assertEquals("movie.mp4", peer.requests.single().fileName)
        // The first update is the wait for acceptance. It carries its text in `errorMessage` even
        // though the transfer has not failed.
        assertTrue(progress.first().errorMessage!!.startsWith("Waiting for Peer to accept (PIN: "))
        assertTrue(progress.last().isCompleted)
        assertTrue(file.readBytes().contentEquals(File(peer.dir, "movie.mp4").readBytes()))
        // The server is stopped so its port is not left bound for the later tests.
        peer.server.stop()
    }

    @Test
    fun `declined and unreachable peers end as errors`() = runBlocking {
        val peer = Peer { server, request -> server.declineTransfer(request.id, request.senderHost) }
        val progress = mutableListOf<TransferProgress>()
        // `sendFile` returns false once the peer declines. The 10-byte sample keeps the test fast.
        assertFalse(repository.sendFile(peer.device, sample("a.txt", 10).path) { progress += it })
        assertEquals("Transfer declined by Peer", progress.last().errorMessage)
        assertTrue(progress.last().isError)
        // A declined request must leave no file, not even a partial one, in the peer's directory.
        assertFalse(File(peer.dir, "a.txt").exists())
        peer.server.stop()

        // The same device is sent to again after its server stopped, so this time the connection
        // itself fails.
        assertFalse(repository.sendFile(peer.device, sample("b.txt", 10).path) { progress += it })
        assertTrue(progress.last().errorMessage!!.startsWith("Cannot reach Peer (10.213.0.7:"))
    }

    @Test
    fun `receive waits for accept, trusted sender passes at once, name clash renamed`() = runBlocking {
        val sender = SyncClient("Laptop", DevicePlatform.WINDOWS)
        val me = PeerDevice("me", "Me", "10.213.0.5", 8922, DevicePlatform.LINUX)
        val first = sample("photo.jpg")
        var sent: Boolean? = null
        // `sendFile` suspends until the request is answered, so it runs on its own thread.
        // Otherwise the test thread could never call accept.
        val thread = Thread { sent = runBlocking { sender.sendFile(me, first) {} } }.apply { start() }
        waitFor(what = "request") { repository.incomingTransferRequest.value != null }
        val request = repository.incomingTransferRequest.value!!
        // 300_000 bytes / 1024 = 292.97, shown to one decimal as "293.0 KB".
        assertEquals(listOf("Laptop", "photo.jpg", "293.0 KB"), listOf(request.senderName, request.fileName, request.formattedSize))
        assertEquals(DevicePlatform.WINDOWS, request.senderPlatform)
        // `trustDevice = true` lets later sends from this sender host skip the prompt, which the
        // second send below depends on.
        repository.acceptIncomingTransfer(request, trustDevice = true)
        thread.join(15_000)
        assertEquals(true, sent)
        assertTrue(first.readBytes().contentEquals(File(downloads, "photo.jpg").readBytes()))
        // `lastReceivedFile` is polled, because it may be published after the sender already has
        // its result.
        waitFor(what = "last received") { repository.lastReceivedFile.value?.name == "photo.jpg" }

        // Same name and different content makes a clash. The stored copy gets the sender name as a
        // suffix: photo.jpg becomes photo_Laptop.jpg.
        val second = sample("photo.jpg", 10)
        assertTrue(sender.sendFile(me, second) {})
        // No prompt appears, because the host was trusted above.
        assertNull(repository.incomingTransferRequest.value)
        assertTrue(File(downloads, "photo_Laptop.jpg").exists())
        assertTrue(repository.discoveredPeers.value.any { it.host == "10.213.0.5" })
    }

    @Test
    fun `a new pin drops trusted senders`() = runBlocking {
        // The decide callback ignores requests, so any request stays pending until the test
        // declines it.
        val peer = Peer { _, _ -> }
        peer.server.trustPeer("10.213.0.7")
        val oldPin = peer.server.devicePin
        assertNotEquals(oldPin, peer.server.regeneratePin())
        val client = SyncClient("Laptop", DevicePlatform.MAC)
        val me = PeerDevice("p", "Peer", "10.213.0.7", peer.server.port, DevicePlatform.LINUX)
        val thread = Thread { runBlocking { client.sendFile(me, sample("c.txt", 5)) {} } }.apply { start() }
        waitFor(what = "prompt after new PIN") { peer.requests.isNotEmpty() }
        // Declining releases the blocked sender thread so the join can finish.
        peer.server.declineTransfer(peer.requests.single().id)
        thread.join(10_000)
        peer.server.stop()
    }

    @Test
    fun `web drop page, poll, download, upload and info`() {
        fun open(path: String) = URL("http://10.213.0.5:8922$path").openConnection() as HttpURLConnection
        // The served page carries the script that posts files to `/transfer`.
        assertTrue(open("/").inputStream.readBytes().decodeToString().contains("xhr.open('POST', '/transfer', true)"))
        // With nothing staged, `/poll` reports an empty list.
        assertEquals("{\"hasFiles\":false,\"files\":[]}", open("/poll").inputStream.readBytes().decodeToString())

        val shared = sample("shared.pdf", 1000)
        // Staging a file makes `/poll` list it by name and byte size, and `/download` serve it.
        repository.setHotspotFile(FileItem.fromFile(shared))
        assertEquals("{\"hasFiles\":true,\"files\":[{\"name\":\"shared.pdf\",\"size\":1000}]}", open("/poll").inputStream.readBytes().decodeToString())
        assertTrue(open("/download?name=shared.pdf").inputStream.readBytes().contentEquals(shared.readBytes()))
        // Only the staged name is served. Any other name gives 404.
        assertEquals(404, open("/download?name=other.pdf").responseCode)
        // A film of several gigabytes (sparse here) is served without reading it into memory.
        val film = File(Files.createTempDirectory("big").toFile(), "film.mp4")
        // `setLength` makes a sparse file of 3 × 2^30 = 3,221,225,472 bytes without writing data.
        RandomAccessFile(film, "rw").use { it.setLength(3L shl 30) }
        repository.setHotspotFile(FileItem.fromFile(film))
        // The full length is announced in the headers. The connection closes without reading the
        // body.
        open("/download?name=film.mp4").apply { assertEquals(200, responseCode); assertEquals(3L shl 30, contentLengthLong); disconnect() }

        val upload = open("/transfer").apply {
            requestMethod = "POST"; doOutput = true
            // The file name header is percent-encoded. `my%20notes.txt` is stored as "my
            // notes.txt".
            setRequestProperty("X-Filename", "my%20notes.txt"); setRequestProperty("X-Sender-Name", "iPhone")
            setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)")
        }
        upload.outputStream.use { it.write("hello".toByteArray()) }
        assertEquals(200, upload.responseCode)
        assertEquals("hello", File(downloads, "my notes.txt").readText())
        // The sender is listed as a peer, named from `X-Sender-Name` plus " (Web)", with its
        // platform taken from the iPhone user agent.
        assertTrue(repository.discoveredPeers.value.any { it.host == "10.213.0.5" && it.name == "iPhone (Web)" && it.platform == DevicePlatform.IOS })
        assertTrue(open("/info").inputStream.readBytes().decodeToString().contains("\"port\":8922"))
        repository.updateDeviceName("Bob's Mac")
        // The device name is placed inside a single-quoted script string, so its apostrophe must
        // come out escaped as `\'`.
        assertTrue(open("/").inputStream.readBytes().decodeToString().contains("' files to Bob\\'s Mac...'"))

        // A Linux browser at 10.213.0.6 opens the page and polls; sending to it stages the file for /poll.
        for (path in listOf("/info", "/poll")) Socket().use {
            it.bind(InetSocketAddress("10.213.0.6", 0)); it.connect(InetSocketAddress("10.213.0.5", 8922))
            // `Connection: close` makes the server end the stream, so `readBytes` returns instead
            // of blocking.
            it.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\nUser-Agent: Mozilla/5.0 (X11; Linux x86_64) Firefox/128.0\r\nConnection: close\r\n\r\n".toByteArray())
            it.getInputStream().readBytes()
        }
        // `single` proves that the `/info` and `/poll` visits from one address merge into one
        // peer.
        val browser = repository.discoveredPeers.value.single { it.host == "10.213.0.6" }
        assertEquals("Web Client (10.213.0.6)", browser.name)
        // Sending to a browser peer succeeds by staging the file, which the next `/poll` then
        // lists.
        assertTrue(runBlocking { repository.sendFile(browser, sample("photo.jpg", 10).path) {} })
        assertTrue(open("/poll").inputStream.readBytes().decodeToString().contains("\"name\":\"photo.jpg\""))
    }

    @Test
    fun `peers come by registration, udp announce and typed address, merged`() = runBlocking {
        assertTrue(SyncClient("Tablet", DevicePlatform.ANDROID).registerWithPeer("10.213.0.5", 8922, 9100))
        waitFor(what = "registered peer") { repository.discoveredPeers.value.any { it.id == "10.213.0.5:9100" && it.name == "Tablet" } }

        repository.startDiscovery()
        // The short sleep gives discovery time to bind its UDP listener before the datagram is
        // sent.
        Thread.sleep(300)
        DatagramSocket(InetSocketAddress("10.213.0.9", 0)).use {
            val payload = "OMNIFILES|ANNOUNCE|Desk|MAC|9200|10.213.0.9|other-uuid".toByteArray()
            it.send(DatagramPacket(payload, payload.size, InetAddress.getByName("10.213.0.9"), 8923))
        }
        waitFor(what = "announced peer") { repository.discoveredPeers.value.any { it.id == "10.213.0.9:9200" && it.name == "Desk" && it.platform == DevicePlatform.MAC } }

        // The padded host is trimmed, so the second call duplicates the first and both merge into
        // one entry.
        repository.addManualPeer(" 10.213.0.11 ", 9300)
        repository.addManualPeer("10.213.0.11", 9300)
        assertEquals(1, repository.discoveredPeers.value.count { it.host == "10.213.0.11" })
        repository.stopDiscovery()
        // Stopping discovery clears every discovered peer, including registered and manual ones.
        assertTrue(repository.discoveredPeers.value.isEmpty())
    }

    @Test
    fun `device name is kept across restarts`() {
        // Surrounding whitespace is trimmed before the name is stored.
        repository.updateDeviceName("  Studio Mac ")
        assertEquals("Studio Mac", repository.deviceName.value)
        repository.updateDeviceName("   ")
        // A blank name is ignored. A freshly created repository still reads "Studio Mac", so the
        // name was persisted under the home directory.
        assertEquals("Studio Mac", createPlatformSyncRepository(createPlatformFileRepository()).deviceName.value)
    }
}
