/*
 * Exercises the sync screen against a real local sync server that acts as a second device,
 * checking renaming, PIN changes, linking a peer from pasted QR text and sending it a file. The
 * server saves incoming files into its own temporary folder and accepts each transfer as soon as
 * it is offered, so a send completes without anyone tapping. After the transfer, the test adds a
 * peer by typed address, checks the panel shown without Wi-Fi, and toggles discovery. Each step
 * reads the view model's state directly or waits on the screen text.
 */
package com.galtavel.explorer.ui

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.galtavel.explorer.freePort
import com.galtavel.explorer.hasText
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.sync.SyncServer
import com.galtavel.explorer.tap
import com.galtavel.explorer.ui.screens.SyncScreen
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.viewmodel.SyncViewModel
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** SyncScreen on the real view model and repository; runs inside ../shared/netns-run. */
@OptIn(ExperimentalTestApi::class)
class SyncScreenTest {
    @Test
    fun `rename, new pin, qr link peer gets a picked file, typed peer, no wifi panel, discovery toggle`() = runComposeUiTest {
        val home = useTempHome()
        File(home, "Downloads/minutes.txt").writeText("agenda")
        val fileRepository = createPlatformFileRepository()
        val syncRepository = createPlatformSyncRepository(fileRepository)
        lateinit var viewModel: SyncViewModel
        val peerDir = Files.createTempDirectory("peer").toFile()
        lateinit var peer: SyncServer
        // lateinit lets the accept callback refer to the server it is passed to, so that callback
        // can accept each offered transfer by its id.
        peer = SyncServer(freePort(), "Studio", DevicePlatform.MAC, { peerDir.path }, {}, { peer.acceptTransfer(it.id) })
        peer.start()
        setContent { // the view model runs on the composition's own thread, as on the window's Swing thread
            val scope = rememberCoroutineScope()
            viewModel = remember { SyncViewModel(syncRepository, scope) }
            SyncScreen(viewModel, fileRepository)
        }

        onNodeWithContentDescription("Rename device").performClick()
        onNodeWithText("Device name").performTextClearance()
        onNodeWithText("Device name").performTextInput("Studio PC")
        tap("Save")
        waitUntil(timeoutMillis = 5_000) { hasText("Studio PC") }
        // The current PIN is captured so the wait after New PIN can show that the displayed PIN
        // changed to the new state value.
        val pin = viewModel.uiState.value.myDevicePin
        onNodeWithText("PIN: $pin").assertExists()
        tap("New PIN")
        waitUntil(timeoutMillis = 5_000) { !hasText("PIN: $pin") && hasText("PIN: ${viewModel.uiState.value.myDevicePin}") }

        tap("Scan QR / Paste Link")
        // The pasted link points at the local peer's port, so the discovered entry is the server
        // started above.
        onNodeWithText("QR text or link").performTextInput("http://10.213.0.7:${peer.port}/")
        tap("Use")
        waitUntil(timeoutMillis = 5_000) { hasText("Discovered peer at 10.213.0.7:${peer.port}!") && hasText("Device (10.213.0.7)") }
        tap("OK")
        tap("Send Files")
        waitUntil(timeoutMillis = 5_000) { hasText("minutes.txt") }
        tap("minutes.txt")
        tap("Send 1")
        // A longer timeout covers the transfer itself, and the file must exist in the peer's
        // folder and show the completion message.
        waitUntil(timeoutMillis = 10_000) { File(peerDir, "minutes.txt").exists() && hasText("Transfer Complete! Saved to Downloads.") }
        assertEquals("agenda", File(peerDir, "minutes.txt").readText())

        // A typed address needs no port here; the check only looks for a peer with this host.
        onNodeWithText("Peer IP address").performTextInput("10.213.0.40")
        tap("Add Peer")
        waitUntil(timeoutMillis = 5_000) { viewModel.uiState.value.peers.any { it.host == "10.213.0.40" } }

        // In the test environment no Wi-Fi network is found, so Start Hotspot shows the desktop
        // instructions instead of starting anything.
        onNodeWithText("No Wi-Fi Network Connected").assertExists()
        tap("Start Hotspot")
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("On Mac/PC, please connect to a Wi-Fi router", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        tap("Stop Discovery")
        // Stopping discovery clears every peer, including the linked and typed ones.
        waitUntil(timeoutMillis = 5_000) { viewModel.uiState.value.peers.isEmpty() && hasText("Start Discovery") }
        tap("Start Discovery")
        waitUntil(timeoutMillis = 5_000) { hasText("Stop Discovery") }
        // The peer server is stopped at the end so its port is released.
        peer.stop()
    }
}
