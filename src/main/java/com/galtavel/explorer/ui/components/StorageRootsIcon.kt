/*
 * Draws a home icon tinted from a current-path state owned by the caller, using the same
 * primary-or-dimmed rule as the go-up icon. Invoking an instance composes it and recomposes on
 * path changes.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
class StorageRootsIcon(
    private val currentPath: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        val icon = Icons.Default.Home
        // Highlighted only while a current path is set
        val goUpIconTint = if (currentPath.value != null) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        }

        Icon(
            imageVector = icon,
            contentDescription = "Storage Roots",
            tint = goUpIconTint
        )
    }
}
