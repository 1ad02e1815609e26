/*
 * Renders the panel shown when no Wi-Fi network is connected: a bold heading, an explanatory
 * message, and two buttons that pass control to SyncViewModel. Because uiState.value is read
 * during composition, the message updates whenever the hotspot state changes, such as after a
 * failed start attempt.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.viewmodel.SyncUiState
import com.galtavel.explorer.viewmodel.SyncViewModel

@Composable
internal fun ColumnScope.SyncNoWifiContent(
    uiState: State<SyncUiState>,
    syncViewModel: SyncViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "No Wi-Fi Network Connected",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
        )
        Spacer(modifier = Modifier.height(6.dp))
        // A non-null hotspot error message replaces the default hint, so the user sees why
        // starting the hotspot failed instead of the generic advice.
        Text(
            text =
                uiState.value.hotspotState.errorMessage
                    ?: "Connect to a Wi-Fi router, or start a personal hotspot for direct file transfers.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only asks the view model to start the hotspot; any result reaches this screen
            // through uiState rather than a return value.
            Button(
                onClick = { syncViewModel.startHotspot() },
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                    ),
            ) {
                Text("Start Hotspot")
            }
            // Lets the view model open hotspot settings, for when starting the hotspot from here
            // is not enough.
            OutlinedButton(
                onClick = { syncViewModel.openHotspotSettings() },
            ) {
                Text("Hotspot Settings")
            }
        }
    }
}
