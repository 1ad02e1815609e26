/*
 * Draws the icon for switching a folder between list and thumbnail layouts; it reads the shared
 * flag and never changes it.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FolderViewModeIcon(isThumbnailView: MutableState<Boolean>) {
    // Reading value here makes Compose redraw the icon when the flag flips: true gives the list
    // icon, false the grid icon.
    val isThumbnail = isThumbnailView.value
    // Shows the icon of the view mode that a click switches to
    Icon(
        imageVector = if (isThumbnail) Icons.AutoMirrored.Filled.ViewList else Icons.Default.GridView,
        contentDescription = if (isThumbnail) "Switch to List View" else "Switch to Thumbnail View"
    )
}
