/*
 * Draws a back-arrow icon whose tint follows a current-path state owned by the caller. Invoking an
 * instance composes the icon, and because the state is read there, the icon recomposes whenever
 * the path changes.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
class GoUpIcon(
    private val currentPath: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        val icon = Icons.AutoMirrored.Filled.ArrowBack
        // Highlighted only while a current path is set
        val goUpIconTint = if (currentPath.value != null) {
            MaterialTheme.colorScheme.primary
        } else {
            // A null path gives a muted tint at 35% opacity.
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        }

        Icon(
            imageVector = icon,
            contentDescription = "Go up",
            tint = goUpIconTint
        )
    }
}
