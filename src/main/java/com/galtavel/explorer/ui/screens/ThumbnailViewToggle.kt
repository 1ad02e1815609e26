/*
 * Flips the shared thumbnail-view flag each time it is invoked, so one callback works as an on/off
 * switch.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

internal class ThumbnailViewToggle(
    private val isThumbnailViewState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isThumbnailViewState.value = !isThumbnailViewState.value
    }
}
