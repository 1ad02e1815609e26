/*
 * Renders one file transfer as a card whose colour, icon and body follow the isError and
 * isCompleted flags of a TransferProgress. A running transfer shows a progress bar and an optional
 * status note. A finished or failed one shows a result line and a Dismiss button, which is the
 * only call back into SyncViewModel.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galtavel.explorer.model.TransferProgress
import com.galtavel.explorer.viewmodel.SyncViewModel

@Composable
internal fun SyncTransferItem(progress: TransferProgress, syncViewModel: SyncViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (progress.isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (progress.isError) Icons.Default.Error else if (progress.isCompleted) Icons.Default.CheckCircle else Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    tint = if (progress.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(text = progress.fileName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // Dismiss appears only in the two end states, so a running transfer cannot be
                // cleared from this card.
                if (progress.isCompleted || progress.isError) {
                    Button(onClick = { syncViewModel.clearTransferProgress() }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        Text("Dismiss")
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            if (!progress.isError && !progress.isCompleted) {
                // The lambda is read at draw time, and Compose expects a fraction from 0 to 1, so
                // a percentage of 0.4 fills 40% of the bar.
                LinearProgressIndicator(progress = { progress.percentage }, modifier = Modifier.fillMaxWidth())
                // While the transfer is running, errorMessage is shown as a primary-coloured
                // status note, not as an error.
                progress.errorMessage?.let { msg ->
                    Spacer(Modifier.height(6.dp))
                    Text(text = msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            } else if (progress.isCompleted) {
                Text("Transfer Complete! Saved to Downloads.", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            } else if (progress.isError) {
                // Uses a fixed message when the failure carries no errorMessage.
                Text(progress.errorMessage ?: "Transfer Failed", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
