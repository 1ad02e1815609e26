/*
 * Calls the sync view model directly, without UI, and checks its state after each call.
 * Construction starts discovery and creates a six-character PIN; the test then covers a new PIN,
 * typed addresses, pasted QR text and stopping discovery. Peers arrive asynchronously, so those
 * checks poll with waitFor.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.waitFor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Starts discovery: runs inside ../shared/netns-run. */
@OptIn(ExperimentalCoroutinesApi::class)
class SyncViewModelTest {
    @Test
    fun `pin, typed address and pasted qr text`() {
        useTempHome()
        // An unconfined test dispatcher starts launched coroutines at once, so most state changes
        // can be asserted right after each call.
        val viewModel = SyncViewModel(createPlatformSyncRepository(createPlatformFileRepository()), TestScope(UnconfinedTestDispatcher()))
        val state = { viewModel.uiState.value }
        assertTrue(state().isDiscovering)
        assertEquals(6, state().myDevicePin.length)
        val pin = state().myDevicePin
        viewModel.regeneratePin()
        assertNotEquals(pin, state().myDevicePin)

        // A blank address is not added, and the input text is left as typed.
        viewModel.onManualIpChanged("   ")
        viewModel.addManualPeer()
        assertEquals("   ", state().manualIp)
        viewModel.onManualIpChanged("10.213.0.40")
        viewModel.addManualPeer()
        assertEquals("", state().manualIp)
        // A typed address without a port gets port 8922.
        waitFor { state().peers.any { it.host == "10.213.0.40" && it.port == 8922 } }

        viewModel.scanQrCode()
        assertTrue(state().isManualQrInputVisible)
        // Surrounding spaces are trimmed, host and port are read from the URL, the path is
        // ignored, and the peer id becomes host:port.
        viewModel.handleScannedQr(" http://10.213.0.41:9000/x ")
        assertEquals("Discovered peer at 10.213.0.41:9000!", state().scannedNotice)
        assertFalse(state().isManualQrInputVisible)
        waitFor { state().peers.any { it.id == "10.213.0.41:9000" } }
        // Text that is not a link is only echoed back in the notice; no peer is added.
        viewModel.handleScannedQr("hello there")
        assertEquals("Scanned: hello there", state().scannedNotice)
        viewModel.dismissScannedNotice()
        viewModel.stopDiscovery()
        assertTrue(state().peers.isEmpty() && !state().isDiscovering)
    }
}
