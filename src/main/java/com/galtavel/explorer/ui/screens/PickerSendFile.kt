/*
 * Action that asks the sync view model to send one file to a peer, then clears the picker's peer
 * state.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.PeerDevice
import com.galtavel.explorer.viewmodel.SyncViewModel

internal class PickerSendFile(
    private val syncViewModel: SyncViewModel,
    private val peer: PeerDevice,
    private val item: FileItem,
    private val filePickerPeer: MutableState<PeerDevice?>,
) : () -> Unit {
    override fun invoke() {
        // peer and item are fixed when the handler is built.
        syncViewModel.sendFileToPeer(peer, item)
        // Closes the file picker.
        filePickerPeer.value = null
    }
}
