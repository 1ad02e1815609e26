/*
 * Draws a back arrow labelled Up / All Storages, whose tint follows the shared storage-roots flag.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun UpAllStoragesIcon(isStorageRootsMode: MutableState<Boolean>) {
    val isStorageRoots = isStorageRootsMode.value
    val backIcon = Icons.AutoMirrored.Filled.ArrowBack
    // The arrow takes the theme's primary color while storage roots mode is on and
    // onSurfaceVariant otherwise; reading the flag above makes the tint recompose when it changes.
    val accentColor = if (isStorageRoots) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(imageVector = backIcon, contentDescription = "Up / All Storages", tint = accentColor)
}
