/*
 * Three small composables supply the title, body and decline button of a dialog for a pending
 * IncomingTransferRequest. The body holds no state of its own: the checkbox shows the trustDevice
 * value it is given and reports clicks through onTrustDeviceChange. The caller therefore keeps the
 * trust choice and must pass the new value back before the box changes. Decline goes straight to
 * SyncViewModel.declineIncomingTransfer.
 */
package com.galtavel.explorer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.IncomingTransferRequest
import com.galtavel.explorer.viewmodel.SyncViewModel

// The parts of the incoming-transfer dialog that App shows for a pending request.

@Composable
internal fun AppDialogTitle() {
    Text("Incoming File")
}

/** Who sends what, the PIN to compare with the sender's screen, and the trust choice. */
@Composable
internal fun AppIncomingText(
    request: IncomingTransferRequest,
    trustDevice: Boolean,
    onTrustDeviceChange: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${request.senderName} (${request.senderPlatform.label}) wants to send you:")
        Text("${request.fileName} • ${request.formattedSize}", fontWeight = FontWeight.Bold)
        // The PIN gets a larger style and the primary colour so it stands out for comparison with
        // the sender's screen.
        Text("PIN: ${request.verificationPin}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is controlled, so a click has no visible effect unless the caller
            // updates trustDevice.
            Checkbox(checked = trustDevice, onCheckedChange = onTrustDeviceChange)
            Text("Trust this device")
        }
    }
}

@Composable
internal fun AppDismissButton(syncViewModel: SyncViewModel) {
    TextButton(onClick = { syncViewModel.declineIncomingTransfer() }) {
        Text("Decline")
    }
}
