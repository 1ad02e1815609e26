/*
 * Draws a small pin toggle whose icon tint shows whether the edited note is pinned, while the
 * click only calls onToggle and leaves the flag to the caller.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NoteEditDialogPinIcon(
    editingIsPinned: Boolean,
    onToggle: () -> Unit
) {
    IconButton(onClick = onToggle, modifier = Modifier.size(32.dp)) {
        // The tint is picked from two fixed colors each time editingIsPinned changes.
        Icon(
            Icons.Default.PushPin,
            contentDescription = "Pin Note",
            tint = if (editingIsPinned) Color(0xFFFFB74D) else Color(0xFF94A3B8)
        )
    }
}
