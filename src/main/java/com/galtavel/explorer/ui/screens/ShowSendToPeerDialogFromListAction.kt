/*
 * Records which list item the send-to-peer dialog is for by writing it into shared nullable state.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem

private class ShowSendToPeerDialogFromListAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFileState: MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        // This replaces any item stored earlier.
        showSendToPeerDialogForFileState.value = file
    }
}
