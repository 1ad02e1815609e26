/*
 * Renders an Accept button whose click asks SyncViewModel to accept the incoming transfer with the
 * current trust flag.
 */
package com.galtavel.explorer.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galtavel.explorer.viewmodel.SyncViewModel

internal class AcceptTransferButton(
    private val syncViewModel: SyncViewModel,
    private val trustIncomingDevice: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(onClick = {
            syncViewModel.acceptIncomingTransfer(trustIncomingDevice.value)
        }) {
            Text("Accept")
        }
    }
}
