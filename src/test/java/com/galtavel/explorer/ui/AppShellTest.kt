package com.galtavel.explorer.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.galtavel.explorer.hasText
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.sync.SyncClient
import com.galtavel.explorer.useTempHome
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Runs inside ../shared/netns-run: App() starts the sync server and discovery. */
@OptIn(ExperimentalTestApi::class)
class AppShellTest {
    @Test
    fun `tabs switch, an incoming file is accepted into Downloads and a declined one is not`() = runComposeUiTest {
        // The temporary home must be set before `App()` is composed, so that Downloads resolves
        // inside it.
        val home = useTempHome()
        setContent { App() }
        onNodeWithText("Downloads Radar").assertExists()
        onNodeWithText("Notes").performClick()
        onNodeWithText("Search notes...").assertExists()
        onNodeWithText("Sync").performClick()
        onNodeWithText("Nearby Devices").assertExists()
        onNodeWithText("Files").performClick()

        val sender = SyncClient("Laptop", DevicePlatform.WINDOWS)
        val file = File(home, "out/report.txt").apply { parentFile.mkdirs(); writeText("quarterly") }
        var accepted: Boolean? = null
        // `sendFile` blocks until the dialog is answered, so it runs off the test thread, which
        // must keep clicking.
        thread { accepted = runBlocking { sender.sendFile(PeerDevice("me", "Me", "10.213.0.5", 8922, DevicePlatform.LINUX), file) {} } }
        waitUntil(timeoutMillis = 10_000) { hasText("Incoming File") }
        onNodeWithText("Laptop (Windows) wants to send you:").assertExists()
        // The size shown is the 9 bytes of "quarterly", formatted as "9.0 B".
        onNodeWithText("report.txt • 9.0 B").assertExists()
        onNodeWithText("Accept").performClick()
        waitUntil(timeoutMillis = 10_000) { accepted != null }
        assertEquals(true, accepted)
        assertEquals("quarterly", File(home, "Downloads/report.txt").readText())
        waitUntil(timeoutMillis = 5_000) { hasText("Transfer Complete! Saved to Downloads.") }
        onNodeWithText("Dismiss").performClick()

        val other = File(home, "out/secret.txt").apply { writeText("no") }
        var declined: Boolean? = null
        thread { declined = runBlocking { sender.sendFile(PeerDevice("me", "Me", "10.213.0.6", 8922, DevicePlatform.LINUX), other) {} } }
        // "no" is 2 bytes, hence "2.0 B". Waiting on that text makes sure the dialog shows the new
        // request, not a leftover one.
        waitUntil(timeoutMillis = 10_000) { hasText("secret.txt • 2.0 B") }
        onNodeWithText("Decline").performClick()
        waitUntil(timeoutMillis = 10_000) { declined != null }
        assertEquals(false, declined)
        // A declined transfer must leave nothing in Downloads.
        assertFalse(File(home, "Downloads/secret.txt").exists())
    }
}
