/*
 * Writes the captured file into a nullable state holder on each call, replacing whatever file, or
 * null, it held before.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

class ShowSendToPeerDialogAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFileState: MutableState<FileItem?>,
) : () -> Unit {
    override operator fun invoke() {
        showSendToPeerDialogForFileState.value = file
    }
}
